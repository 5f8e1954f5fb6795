package app.model;

import c.c.c.s.b_2;

/**
 * The boolean field is keyed is_migration, while the jwt and uuid keys match their field names.
 */
public class AuthResponse {
    @b_2("jwt")
    public String jwt;

    @b_2("uuid")
    public String uuid;

    @b_2("is_migration")
    public boolean migration;
}
