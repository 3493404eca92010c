/*
 * Logging entry points whose bodies are all empty, so every call does nothing.
 */
package com.dralatec.pub;

public class Logger {

    public static void logException(Exception ex) {
    }
    public static void logMessage(String message) {
    }    
    public static void logTimed(String label,long elapsed) {
    }
    public static void logPair(String message,String detail) {
    }
}
