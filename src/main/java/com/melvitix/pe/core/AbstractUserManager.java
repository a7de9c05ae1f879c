/*
 * Base class for user managers that builds a user for a request context. getUser fetches the user
 * bean named by userBeanName from the Spring application context. It stamps that bean with the
 * unique id from the resolver and with the client certificate found for the configured issuers. It
 * then clears any user on the context and lets the subclass finish in getUserInternal. The bean
 * name and resolver must be set before getUser runs. The role pool lives in one field reached
 * through two accessor pairs.
 */
package com.melvitix.pe.core;

import com.melvitix.pe.accesscontrol.UniqueIdResolver;
import com.melvitix.pe.accesscontrol.rc.support.IRolePool;
import com.melvitix.pe.accesscontrol.rc.support.RolePool;
import com.melvitix.pe.common.util.CsiiUtils;

import java.util.List;

import org.springframework.context.support.ApplicationObjectSupport;

public abstract class AbstractUserManager extends ApplicationObjectSupport  implements UserManager
{
  
  private List issuers;
  private String userBeanName;
  private UniqueIdResolver uniqueIdResolver;
  private com.melvitix.pe.accesscontrol.rc.support.IRolePool rolePool;
  
  public com.melvitix.pe.core.User getUser(Context context) throws PeException
  {
	
	  //获取user实体bean
	  User user = (User) getApplicationContext().getBean(getUserBeanName());
	  // For each call to yield a separate user, the named bean must be prototype-scoped; otherwise
	  // every request shares and overwrites one instance.
	  String uniqueId = getUniqueIdResolver().resolve(context);
	  user.setUniqueId(uniqueId);
	  user.setClientCertificate(getClientCertificate(context));
	  // The user is cleared before getUserInternal, so the subclass starts with no user attached
	  // to the context.
	  context.setUser(null);
	  return getUserInternal(user,context);
  }
    protected abstract User getUserInternal(User user,Context context) ;
    private Object getClientCertificate(Context ctx) {
      return CsiiUtils.getClientCertificate(ctx, getIssuers());
    }

  public List getIssuers() {
		return issuers;
	}

	public void setIssuers(List issuers) {
		this.issuers = issuers;
	}

  public String getUserBeanName()
  {
    return this.userBeanName;
  }

  public void setUserBeanName(String userBeanName)
  {
    this.userBeanName = userBeanName;
  }

  public UniqueIdResolver getUniqueIdResolver()
  {
    return this.uniqueIdResolver;
  }

  public void setUniqueIdResolver(UniqueIdResolver uniqueIdResolver)
  {
    this.uniqueIdResolver = uniqueIdResolver;
  }
  
  /** @deprecated */
  @Deprecated
  public RolePool getRolePool(){
	  // Casts the stored pool, so this throws ClassCastException if an IRolePool that is not a
	  // RolePool was set through setIRolePool.
	  return (RolePool)rolePool;
  }
  /** @deprecated */
  @Deprecated
  public void setRolePool(RolePool rolePool){
	  this.rolePool=rolePool;
  }
  
  public IRolePool getIRolePool(){
	  return rolePool;
  }
  public void setIRolePool(IRolePool rolePool){
	  this.rolePool=rolePool;
  }
}
