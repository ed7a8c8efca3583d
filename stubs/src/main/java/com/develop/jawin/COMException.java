/*
 * Stand-in for com.develop.jawin.COMException (a Windows COM bridge library): the type only.
 * Unchecked, because callers catch it around code that never declares it.
 */
package com.develop.jawin;

public class COMException extends RuntimeException {
}
