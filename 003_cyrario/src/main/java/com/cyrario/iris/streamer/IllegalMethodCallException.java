/*
 * An unchecked exception that carries no message or fields of its own.
 */
package com.cyrario.iris.streamer;

public class IllegalMethodCallException extends RuntimeException {

}
