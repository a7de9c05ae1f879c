/*
 * Declares how a User is obtained from a Context, authenticated against it and initialised, each
 * step able to throw PeException.
 */
package com.melvitix.pe.core;

public interface UserManager {

    public User getUser(Context context) throws PeException;

    public boolean authenticate(User user,Context context) throws PeException;

    public void initUser(User user,Context context) throws PeException;
    
}
