package com.lanteza.wms.http;

/**
 * Adds request-path matching, request filters and an authentication method to a provider.
 */
public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();

	public boolean canHandle(String requestPath);

	public String getRequestFilters();

	public void setRequestFilters(String requestFilters);

	public String getAuthenticationMethod();

	public void setAuthenticationMethod(String authenticationMethod);
}
