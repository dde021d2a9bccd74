package xone.interfaces;

/**
 * A user object that checks its own credentials at logon instead of comparing the PWD field.
 */
public interface IUserCredentialValidator {
	boolean ValidateUserCredentials(Object[] credentials) throws Exception;
}
