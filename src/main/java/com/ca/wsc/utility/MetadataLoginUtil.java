/*
 * Opens a Metadata API connection in two steps: a partner SOAP login with the settings-file
 * credentials, then a metadata connection built from the session ID and metadata server URL that
 * the login returned.
 */
package com.ca.wsc.utility;

import java.io.IOException;

import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

public class MetadataLoginUtil {

	/**
	 * Logs in with the partner API, using the username, password and loginurl
	 * settings, and returns a metadata connection for the session.
	 */
	public static MetadataConnection login() throws ConnectionException, IOException {
		PropertyReader pr = new PropertyReader();
		
		ConnectorConfig partnerConfig = new ConnectorConfig();
		partnerConfig.setServiceEndpoint(pr.getKeyValue("loginurl"));
		// Manual login keeps the PartnerConnection constructor from logging in on its own, so the
		// explicit login call below is the one that does it.
		partnerConfig.setManualLogin(true);
		LoginResult loginResult = new PartnerConnection(partnerConfig)
				.login(pr.getKeyValue("username"), pr.getKeyValue("password"));
		
		ConnectorConfig metadataConfig = new ConnectorConfig();
		// The metadata connection holds no credentials of its own and only reuses the partner
		// session.
		metadataConfig.setSessionId(loginResult.getSessionId());
		metadataConfig.setServiceEndpoint(loginResult.getMetadataServerUrl());
		return new MetadataConnection(metadataConfig);
	}
}
