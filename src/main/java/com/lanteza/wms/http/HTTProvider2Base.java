/*
 * Holds the shared behaviour of HTTP providers: deciding which request paths a provider handles,
 * stripping the matched part of a path, and optional per-request authentication. init() turns the
 * comma-free filter list in requestFilters into QuickFilter objects, which canHandle and getPath
 * then test in list order. onBind asks AuthenticationFactory for an authenticator for the virtual
 * host, using authenticationMethod. doHTTPAuthentication delegates to that authenticator once one
 * is set. setRequestFilters and setAuthenticationMethod only take effect if they are called before
 * init and onBind respectively.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	/**
	 * Filled only by setProperties, which merges into this instance rather than replacing it.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	/**
	 * The default "*" becomes a single match-all filter; this string is read only by loadFilters.
	 */
	protected String requestFilters = "*";
	protected IAuthenticate authenticateHandler = null;
    /**
     * Set only by onBind; while it is null, doHTTPAuthentication lets every request through.
     */
    protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
    protected String authenticationMethod = Base64.getChars("ecck", -51-(-62));

	public void init()
	{
		loadFilters();
	}
	
	private final void loadFilters()
	{
		if (requestFilters != null)
		{
			// Filters are appended, not replaced, so calling init twice duplicates them; entries
			// that are blank after trimming are skipped.
			String[] filterNames = requestFilters.split(FileChunk.replace(49*11, "@`@"));
			for (int i = 0; i < filterNames.length; i++)
			{
				String filterName = filterNames[i].trim();
				if (filterName.length() > 0)
				{
					filters.add(new QuickFilter(filterName));
				}
			}
		}
	}
	
	public boolean canHandle(String requestPath)
	{
		// Only the path is tested against the filters, e.g. "/vod/a.mp4?x=1" becomes "/vod/a.mp4".
		// With no filters loaded (init not yet called), this returns false.
		int p = requestPath.indexOf("?");
		if (p >= 0)
			requestPath = requestPath.substring(0,p);
		
		for (QuickFilter filter : filters)
		{
			if (filter.matches(requestPath))
			{
				return true;
			}
		}
		return false;
	}
	
	public String getPath(IHTTPRequest req, boolean strip)
	{
		String path = req.getHeader(FileChunk.replace(19*43,""));
		// A missing header is treated as an empty path, so the filters still run and the result is
		// never null.
		if (path == null)
			path = "";
		if (strip)
		{
			// strip the part matched by the first matching filter
			for (QuickFilter filter : filters)
			{
				if (filter.matches(path))
				{
					// Only the first matching filter strips, e.g. "/live*" turns "/live/s1" into
					// "/s1"; later filters are not tried.
					path = filter.stripMatch(path);
					break;
				}
			}
		}
		return path;
	}
	
	public void setRequestFilters(String filterList)
	{
		requestFilters = filterList;
	}
	
	public String getRequestFilters()
	{
		return requestFilters;
	}
	
	public void setProperties(WMSProperties properties)
	{
		// Keys already present and absent from the argument are kept.
		this.properties.putAll(properties);
	}
	
    public void onBind(IVHost vhost, HostPort hostPort)
	{
    	IAuthenticate auth = AuthenticationFactory.createInstance(vhost, authenticationMethod);
    	// A result that does not implement IAuthenticateHTTPProvider leaves the existing handler
    	// unchanged.
    	if (auth instanceof IAuthenticateHTTPProvider)
    		authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)auth;
	}
    
    public void onUnbind(IVHost vhost, HostPort hostPort)
    {
    }
    
    public String getAuthenticationMethod()
    {
        return authenticationMethod;
    }

    public void setAuthenticationMethod(String authenticationMethod)
    {
        this.authenticationMethod = authenticationMethod;
    }


    public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
        if (authenticateHTTPProviderHandler != null)
        {
            return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
        }
        
        return true;
    }

	
	/**
	 * Classifies a pattern once at construction: exactly "*" matches all, a leading "*" matches a
	 * suffix, a trailing "*" matches a prefix. "*a*" counts as a suffix match on "a*".
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		
		private String pattern = null;
		private String literal = null;
		private int type = FILTER_UNKNOWN;
		
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			if (pattern.equals("*"))
			{
				type = FILTER_MATCHALL;
			}
			else if (pattern.startsWith("*"))
			{
				type = FILTER_ENDSWITH;
				literal = this.pattern.substring(1);
			}
			else if (pattern.endsWith("*"))
			{
				type = FILTER_STARTSWITH;
				literal = this.pattern.substring(0, this.pattern.length() - 1);
			}
			else
			{
				// A pattern without a leading or trailing "*" keeps type FILTER_UNKNOWN, so
				// matches always returns false and stripMatch returns its input.
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(Base64.getChars("", 13-(-46)) + pattern);
			}
		}
		
        final boolean matches(final String s)
        {
            switch(type)
            {
				case FILTER_STARTSWITH:
					return s.startsWith(literal);
				case FILTER_ENDSWITH:
					return s.endsWith(literal);
				case FILTER_MATCHALL:
					return true;
            }
            return false;
        }
        
        final String stripMatch(final String s)
        {
        	switch(type)
        	{
				case FILTER_STARTSWITH:
					return s.substring(literal.length());
				case FILTER_ENDSWITH:
					// For an ENDSWITH literal ".mp4", "/a.mp4" becomes "/a".
					return s.substring(0, s.length() - literal.length());
				case FILTER_MATCHALL:
					return s;
        	}
        	return s;
        }
		
	}
}
