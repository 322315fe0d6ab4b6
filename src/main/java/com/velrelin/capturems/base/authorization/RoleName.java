/*
 * Role name constants; ALL, "*", is SimpleRoleResolverFactory's default role.
 */
package com.velrelin.capturems.base.authorization;

public interface RoleName {
    final String ALL = "*";
    final String ADMIN = "admin";
    final String USER = "user";
}
