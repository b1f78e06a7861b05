/*
 * Declares an empty interface, visible only inside this package, with no methods.
 */
package com.oblerex.acuconf9.util;

interface IMessageHandler {

}
