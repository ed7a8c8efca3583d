/*
 * Stand-in for com.develop.jawin.DispatchPtr (a Windows COM bridge library): the type only.
 */
package com.develop.jawin;

public class DispatchPtr {
}
