/*
 * Declares one callback, update, which takes no arguments and returns nothing.
 */
package com.dralatec.pub;

public interface Updatable {
   void update();
}
