/*
 * Immutable pairing of a numeric id with a security token string, both fixed in the constructor
 * and read through getters.
 */
package de.cydaria.bioinf.fingeriddb;

public class Authorization {

    private final String securityToken;
    private final long id;

    public Authorization(long id, String securityToken) {
        this.id = id;
        this.securityToken = securityToken;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public long getId() {
        return id;
    }
}
