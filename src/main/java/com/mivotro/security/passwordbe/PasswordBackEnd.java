package com.mivotro.security.passwordbe;

/**
 * IDL interface PasswordBackEnd.
 */
public interface PasswordBackEnd extends PasswordBackEndOperations, org.omg.CORBA.Object,
    org.omg.CORBA.portable.IDLEntity {
}
