/*
 * Ends the matching TRC session when an HTTP session is destroyed. If the session holds a
 * TRC_SESSION_ID attribute, sessionDestroyed posts a form-encoded sessionId to the Disconnect
 * endpoint of the configured TRC server. It then removes the attribute; sessionCreated does
 * nothing.
 */
package com.lanvebex.requirements.rest.util;

import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.framework.ui.UIUtil;

import jakarta.servlet.annotation.WebListener;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Listener that kills the TRC session when the browser session ends.
 *
 */
@WebListener
public class ReqSessionListener implements HttpSessionListener {

	public static final String TRC_SESSION_ID = "TRC_SESSION_ID";
	
    @Override
    public void sessionCreated(HttpSessionEvent event) {
    	
    }
    
    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
    	HttpSession httpSession = event.getSession();
    	String trcSessionId = (String) httpSession.getAttribute(TRC_SESSION_ID);
    	
		if (trcSessionId != null) {
			// Disconnect from TRC to kill the session there
			try {
				// When this URL is null or empty, nothing is sent and the attribute stays on the
				// session.
				String trcServer = RequirementUtilities.getTRCServerURL(ContextUtil.getAnonymousContext());
				if (UIUtil.isNotNullAndNotEmpty(trcServer)) {
					if (!trcServer.endsWith("/")) {
						trcServer += "/";
					}
					String restServiceUrl = trcServer + "Disconnect";
					// Form encoding escapes the id, e.g. "a+b" is sent as sessionId=a%2Bb.
					String data = URLEncoder.encode("sessionId", "UTF-8") + "=" + URLEncoder.encode(trcSessionId, "UTF-8");
					URL url = new URL(restServiceUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					try {
				        // With output enabled, writing the body makes HttpURLConnection send a
				        // POST.
				        conn.setDoOutput(true);
				        try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream())) {
				        	wr.write(data);
				        	wr.flush();
				        }
				        // Reading the response code forces the request to complete; the code
				        // itself is not checked.
				        conn.getResponseCode();
					} finally {
						conn.disconnect();
					}
			        // Remove trc session from httpsession attribute
					httpSession.removeAttribute(TRC_SESSION_ID);
				}
			} catch (Exception e) {
				// Any failure is only printed, and the attribute is then left on the session.
				e.printStackTrace();
			}
		}
    }

}
