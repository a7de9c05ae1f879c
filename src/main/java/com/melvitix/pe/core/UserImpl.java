/*
 * Concrete subclass of AbstractUser that declares no members of its own.
 */
package com.melvitix.pe.core;

public class UserImpl extends AbstractUser {

}
