/*
 * Idle check for media caster sessions: the caster is read from a session attribute and supplies
 * the idle timeout. When the time since the later of the last I/O and the last idle reaches it,
 * the idle count is raised and sessionIdle is fired through the filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	@Override
	public void onIdle(long currentTime)
	{
		try
		{
			// If the attribute is absent, the call on the null caster throws a
			// NullPointerException, which the catch below logs, so the tick ends without effect.
			IMediaCaster mc = (IMediaCaster) this.sessionHolder.session.getAttribute(Base64.getChars("",1530/237));
			long idleTimeout = mc.getIdleTimeout();
	    	long lastIoTime = Math.max(this.sessionHolder.session.getLastIoTime(), this.sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
	    	if(idleTimeout > 0 && lastIoTime != 0 && currentTime - lastIoTime >= idleTimeout)
	    	{
	    		this.sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
	    		this.sessionHolder.session.getFilterChain().fireSessionIdle(this.sessionHolder.session, IdleStatus.BOTH_IDLE);
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(Base64.getChars("",302/85)+e.toString()); 
		}
	}
}
