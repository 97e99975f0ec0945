/*
 * Policy that answers every code source with one shared collection holding AllPermission, while
 * the domain form defers to the base Policy.
 */
package com.cyrario.netstart.client;

import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;

/**
 * Custom Policy implementation for Browser security manager.
 * Grants AllPermission to every code source.
 */
public class AllPrivilegesPolicy extends Policy {
  public AllPrivilegesPolicy() {
    super();
    permissions_.add(new AllPermission());
  }

  /**
   * Every call returns the same collection object, whatever the code source, including null.
   */
  public PermissionCollection getPermissions(CodeSource codesource)
  {
    return permissions_;
  }

  public PermissionCollection getPermissions(ProtectionDomain domain)
  {
    return super.getPermissions(domain);
  }

  /**
   * There is nothing to reload, because the permissions are fixed in the constructor.
   */
  public void refresh()
  {
  }

  private PermissionCollection permissions_ = new Permissions();
}
