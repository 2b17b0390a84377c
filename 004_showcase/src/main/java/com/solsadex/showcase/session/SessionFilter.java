/*
 * Servlet filter on every request that decides whether the request goes on or gets a redirect.
 * doFilter passes to the chain only when showcaseFilter returns true; each false return has
 * already sent a redirect. showcaseFilter builds each compared URI from the encoded context root,
 * may set no-cache headers, and looks up the session user through the shared session service. It
 * then applies its rules in order: Java clients on the server's own address pass, Internet
 * Explorer goes to the incompatibility page, management needs manager or superuser rights, and
 * anonymous requests reach only sign-in, resources and service pages.
 */
package com.solsadex.showcase.session;

import com.solsadex.basic.logger.Logger;
import com.solsadex.basic.logger.LoggerIF;
import com.solsadex.showcase.application.ApplicationInfos;
import com.solsadex.showcase.util.User;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.annotation.WebFilter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Objects;

@WebFilter(filterName = "SessionFilter", urlPatterns = { "/*" })
public class SessionFilter implements Filter
{
	private final static LoggerIF LOGGER = Logger.getLogger(SessionFilter.class);
	
	private static final String SIGN_IN_URI = "sign_in.html";
	private static final String INDEX_URI = "index.html";
	private static final String MANAGEMENT_URI = "management.html";
	private static final String SERVICE_URI = "service.html";
	private static final String INCOMPATIBLE_URI = "incompatible.html";

	private static String getContextPath(HttpServletRequest request,
										 HttpServletResponse response)
	{
		// Gives the context root with a trailing slash, for example "/app/", passed through
		// encodeRedirectURL; each URI compared below is appended to it.
		return response.encodeRedirectURL(request.getContextPath() + "/");
	}
	
	/**
	 * The front-end is not allowed to cache anything: called from the doFilter method, this will prevent request bounce
	 * etc...
	 * @param response the HttpServletResponse being intercepted
	 */
	private static void setBrowserNoCacheHeader(HttpServletResponse response)
	{
		LOGGER.trace("setBrowserNoCacheHeader");

		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
	}
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException
	{
		LOGGER.debug("init SessionFilter");
	}

	private static boolean isJava(HttpServletRequest httpServletRequest)
	{
		String userAgent = httpServletRequest.getHeader("User-Agent");
		return userAgent != null && userAgent.startsWith("Java/");
	}
	
	/**
	 * A request from the server's own address, as those of the renderer's browser, which the
	 * server drives itself; headers alone are set by any client.
	 */
	private static boolean isFromServer(HttpServletRequest httpServletRequest)
	{
		return Objects.equals(httpServletRequest.getRemoteAddr(), httpServletRequest.getLocalAddr());
	}
	
	private static boolean isInternetExplorer(HttpServletRequest httpServletRequest)
	{
		String userAgent = httpServletRequest.getHeader("User-Agent");
		return userAgent != null && (userAgent.contains("MSIE ") || userAgent.contains("Trident/"));
	}

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain)
    throws IOException, ServletException 
    {
        if (showcaseFilter(request, response)) chain.doFilter(request, response);
    }
    
	private boolean showcaseFilter(ServletRequest servletRequest, 
						   		   ServletResponse servletResponse)
	throws IOException
	{
		HttpServletRequest httpServletRequest = HttpServletRequest.class.cast(servletRequest);
		HttpServletResponse httpServletResponse = HttpServletResponse.class.cast(servletResponse);

		String contextPath = getContextPath(httpServletRequest, httpServletResponse);
		// With the root "/app/", these give "/app/sign_in.html" and the prefix "/app/resources".
		String signInURI = contextPath.concat(SIGN_IN_URI);
		String resourceURI = contextPath.concat("resources");
        
		boolean isResource = httpServletRequest.getRequestURI().startsWith(resourceURI);
		boolean isService = isService(servletRequest, contextPath);
		// Any URI ending in the sign-in servlet path counts as sign-in, so posting the form is not
		// sent back to the page.
		boolean isSignIn = httpServletRequest.getRequestURI().endsWith("servlet/signIn") || 
						   signInURI.equals(httpServletRequest.getRequestURI());
		
		if (LOGGER.isTraceEnabled())
		{
			LOGGER.trace(String.format("Request (%s),  isResource (%s) ", 
						 httpServletRequest.getRequestURI(), Boolean.toString(isResource)));
		}
		
		if (ApplicationInfos.enableBrowserNoCache()) setBrowserNoCacheHeader(httpServletResponse);
		
		User user = null;
		
		// getSession(false) avoids creating a session only to look for a user; the user stays null
		// when there is no session or no stored entry for its id.
		if (httpServletRequest.getSession(false) != null) {  
            user = ApplicationInfos.getSessionsService().getUser(httpServletRequest.getSession(false).getId());
        }
		
		// Java clients on the server's own address skip every rule below, including the sign-in
		// redirect.
		if (isJava(httpServletRequest) && isFromServer(httpServletRequest)) return true;

        if (isInternetExplorer(httpServletRequest)) {
            String incompatibleURI = contextPath.concat(INCOMPATIBLE_URI);
            // Requests already on the incompatibility page or under resources are not redirected,
            // which would loop; they fall through to return true without the session checks below.
            if (!incompatibleURI.equals(httpServletRequest.getRequestURI()) && !isResource)  {
			    httpServletResponse.sendRedirect(incompatibleURI);
			    return false;
            }									 
        }
		else if (user != null)
		{
			LOGGER.debug(String.format("User %s authentified in session %s",
									   user.getUsername(), httpServletRequest.getSession(false).getId()));

			String managementURI = contextPath.concat(MANAGEMENT_URI);

			boolean isManagementRequest = managementURI.equals(httpServletRequest.getRequestURI());
			boolean isManagementUser = user.isManager() || user.isSuperuser();

			LOGGER.debug(String.format("Management page requested : %s, user has management privilege %s",
								       Boolean.toString(isManagementRequest),
								       Boolean.toString(isManagementUser)));

			if (isManagementRequest && !isManagementUser)
			{
				httpServletResponse.sendRedirect(INDEX_URI);
				return false;
			}
		}
		else if (!(isSignIn || isResource || isService))
		{
			httpServletResponse.sendRedirect(signInURI);
			return false;
		}

        return true;
	}


	private boolean isService(ServletRequest servletRequest, 
							  String contextPath)
	{
		HttpServletRequest httpServletRequest = HttpServletRequest.class.cast(servletRequest);
		String requestReferer = httpServletRequest.getHeader("referer");
			
		String resourceServerURI = contextPath.concat("servlet/resource/");
		
		// A call under servlet/resource/ counts as a service only with a service-page referer and
		// from the server's own address, which lets the renderer fetch that page's resources
		// without a signed-in user.
		boolean isServiceResource = requestReferer != null &&
									requestReferer.endsWith(SERVICE_URI) &&
									httpServletRequest.getRequestURI().startsWith(resourceServerURI) &&
									isFromServer(httpServletRequest);

		// A URI ending in service.html counts on its own, with no address check.
		return httpServletRequest.getRequestURI().endsWith(SERVICE_URI) || isServiceResource;
	}
	
    @Override
	public void destroy()
	{
		LOGGER.debug("SessionFilter destroyed");
	}
}
