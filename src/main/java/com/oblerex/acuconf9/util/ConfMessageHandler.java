/*
 * Declares a public class with no fields or methods.
 */
package com.oblerex.acuconf9.util;

public class ConfMessageHandler {
}
