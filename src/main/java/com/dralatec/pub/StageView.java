/*
 * Subclasses SmsSender and adds only a private MainHolder reference that starts out null.
 */
package com.dralatec.pub;

import com.dralatec.main.MainHolder;

public class StageView extends SmsSender {
   private MainHolder holder = null;
}
