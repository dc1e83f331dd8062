package de.cynomex.foundation.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted PBKDF2 (HmacSHA256) password hashing.
 */
public class PBKDFunction2 {
    private static final int SALT_BYTE_SIZE = 32;
    private static final int HASH_BIT_SIZE = 256;
    private static final int DEFAULT_ITERATIONS = 8 * 1024;
    /**
     * This count is shared by every derivation in the process. After setIterations, later derive
     * calls give different hashes, so a stored hash only reproduces with the count used to create
     * it.
     */
    private static int iterations = DEFAULT_ITERATIONS;
    
    private byte[] salt;
    private byte[] hash;
    
    /**
     * derives password in its internal pbkdf-representation from a regular string
     * @param password regular string representation of the password
     * @return the derived representation
     * @throws GeneralSecurityException if the password is null or the derivation fails
     */
    public static PBKDFunction2 derive(String password) throws GeneralSecurityException  {
    	return derive(password,null);
    }
    
    /**
     * derives password in its internal pbkdf-representation from a regular string
     * @param password regular string representation of the password
     * @param salt provided salt (could be null)
     * @return the derived representation
     * @throws GeneralSecurityException if the password is null or the derivation fails
     */
    public static PBKDFunction2 derive(String password, byte[] salt) throws GeneralSecurityException  {
        if(password == null) {
            throw new GeneralSecurityException("Cannot derive hash from password equal to NULL");
        }
        PBKDFunction2 function = new PBKDFunction2();
        // A null salt makes calculateDerivation generate a random one. A supplied array is kept as
        // passed, not copied.
        function.salt = salt;
        function.calculateDerivation(password);
        return function;
    }
    
    public static int getIterations() {
        return iterations;
    }
        
    public static void setIterations(int iterations) {
        PBKDFunction2.iterations = iterations;
    }
    
    private PBKDFunction2() {}
    
    /**
     * new instance by previously derived values
     * @param hash previously derived hash
     * @param salt salt used for the derivation
     */
    public PBKDFunction2(byte[] hash, byte[] salt) {
    	// Both arrays are copied so later changes by the caller do not affect this instance. A
    	// null argument throws NullPointerException.
    	this.hash = hash.clone();
    	this.salt = salt.clone();
    }
    
    private void calculateDerivation(String password) throws GeneralSecurityException {
        // Generate a random salt, if no one is provided
        if (salt == null) {
            salt = new byte[SALT_BYTE_SIZE];
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);
        }
        
        // The requested key length is 256 bits, so the encoded hash is 32 bytes.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, HASH_BIT_SIZE);
        
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        hash = skf.generateSecret(spec).getEncoded();
        
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        PBKDFunction2 other = (PBKDFunction2) obj;
        // Equality needs both hash and salt to match. The same password with different salts
        // compares unequal, and hashCode combines the same two arrays.
        if (!Arrays.equals(hash, other.hash)) {
            return false;
        }
        if (!Arrays.equals(salt, other.salt)) {
            return false;
        }
        return true;
    }

    /**
     * @return the hash
     */
    public byte[] getHash() {
        return hash.clone();
    }

    /**
     * @return the salt
     */
    public byte[] getSalt() {
        return salt.clone();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(hash);
        result = prime * result + Arrays.hashCode(salt);
        return result;
    }
}
