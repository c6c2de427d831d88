/*
 * Builds the SOAP request that asks the configuration service for server settings by configuration
 * code. The constructor keeps the code only if it passes token validation. write then serializes
 * the envelope, with the device's unique id and that code, into the request body.
 */
package com.qualevik.identityx.sdk.service;

import com.qualevik.identityx.api.IXService;
import com.qualevik.identityx.api.network.WebServiceRequest;
import com.qualevik.identityx.api.util.Validation;

import java.io.IOException;
import java.io.OutputStream;

public class ConfigServiceRequest extends WebServiceRequest {
	/**
	 * Stays empty when the supplied code fails validation, so the request then carries an empty
	 * ConfigurationCode element.
	 */
	private String configCode="";
	
	public ConfigServiceRequest(String configurationCode) {
		super("https://config.vendor.example/ConfigurationService/services/ConfigurationManager",null);
		if (Validation.isValidToken(configurationCode)) {
			this.configCode=configurationCode;
		}
	}
	
	@Override
	public void write(OutputStream out) throws IOException {
		
		StringBuffer soap=new StringBuffer();
		soap.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">");
		soap.append("<s:Body xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">");
		soap.append("<GetIdentityXServerConfigurationRequest xmlns=\"http://www.vendor.example/ws/identity\">");
		
		soap.append("<GenericRequestParameters xmlns=\"http://www.vendor.example/ws/de\">");
		soap.append("<ApplicationIdentifier>Configuration</ApplicationIdentifier>");
		soap.append("<ApplicationUserIdentifier>Configuration</ApplicationUserIdentifier>");
		soap.append("</GenericRequestParameters>");
		
		soap.append("<DeviceInfo>");
		soap.append("<DeviceIdentifier>");
		soap.append(IXService.getUniqueID());
		soap.append("</DeviceIdentifier>");
		soap.append("</DeviceInfo>");
		
		soap.append("<AuthenticationCode>");
		soap.append("</AuthenticationCode>");
		// The code goes inside CDATA so that characters such as < and & are not parsed as markup.
		soap.append("<ConfigurationCode><![CDATA[");
		soap.append(configCode);
		soap.append("]]></ConfigurationCode>");
		soap.append("</GetIdentityXServerConfigurationRequest>");
		soap.append("</s:Body>");
		soap.append("</s:Envelope>");
		// getBytes uses the platform default charset.
		out.write(soap.toString().getBytes());
	}
	
}
