/*
 * Asks the portal server's user/billing resource about the current or a given user and turns the
 * HTTP answer into a BillingInformationDataBean. Both public methods build a GET request through
 * RestUtil and hand it to callRestService. That method maps status codes to message keys, uses
 * status 1 for failure and parses the JSON body with Gson on 200 and 402. testLogin also stores
 * the credentials and non-permitted protocols in the CacheManager when the answer is not a
 * failure.
 */
package de.cynomex.wfe.desktop.serverservice;

import de.cynomex.wfe.desktop.databeans.BillingCheckResult;
import de.cynomex.wfe.desktop.databeans.BillingInformationDataBean;
import de.cynomex.wfe.desktop.persistence.CacheManager;
import de.cynomex.wfe.desktop.util.RestUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * portal server data requests
 * 
 */
public class PortalServerService {


    private static final String RESOURCE_USER_BILLING = "user/billing";
    private static final Logger logger = LoggerFactory.getLogger(PortalServerService.class); 

    /**
     * Call portal server rest service
     * 
     * @param webResource
     */
    private BillingInformationDataBean callRestService(Request.Builder webResource) {
        // Starts from a fresh bean, and only the cases below set fields, so a code outside the
        // switch returns it as constructed.
        BillingInformationDataBean infoBean = new BillingInformationDataBean();
        
        try {
            Request request = webResource.get()
                    .addHeader("Accept", "application/json")
                    .build();

            // Runs synchronously on the caller's thread through the shared client; network errors
            // go to the catch below.
            final Response response = RestUtil.CLIENT.newCall(request).execute();

            switch (response.code()) {
                case 200:
                    infoBean.setCheckResult(parseBillingCheckResult(response));
                    break;
                case 401:
                    infoBean.setMessageNumber("invalidLogonData.text");
                    infoBean.setStatus(1);
                    break;
                case 402:
                    infoBean.setCheckResult(parseBillingCheckResult(response));
                    // The parsed status is appended to the key, so a status of 2 gives
                    // "invalidBillingPeriod.text.2".
                    infoBean.setMessageNumber("invalidBillingPeriod.text." + infoBean.getCheckResult().getStatus());
                    infoBean.setStatus(1);
                    break;
                case 403:
                    infoBean.setMessageNumber("protocolNotAllowed.text");
                    infoBean.setStatus(1);
                    break;
                case 412:
                    infoBean.setMessageNumber("userNotActive.text");
                    infoBean.setStatus(1);
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            logger.error("callRestService", e);
            // Any I/O error, including a body that cannot be read while parsing, is reported as
            // the portal server being unavailable.
            infoBean.setMessageNumber("portalserverNotAvailable.text");
            infoBean.setStatus(1);
        }

        return infoBean;
    }

    /**
     * read check result from portal server
     * 
     * @throws IOException
     */
    private BillingCheckResult parseBillingCheckResult(Response response) throws IOException {
        // Try-with-resources closes both reader and stream; the body is always decoded as UTF-8.
        try (InputStream bodyStream = response.body().byteStream();
            Reader reader = new InputStreamReader(bodyStream, Charset.forName("UTF-8"));) {
            BillingCheckResult billingInfo = RestUtil.GSON.fromJson(reader, BillingCheckResult.class);
            return billingInfo;
        }
    }

    /**
     * Check Billing Period for current customer agreement
     */
    public BillingInformationDataBean testBillingPeriod() {
        Request.Builder webResource = RestUtil.getResource(RESOURCE_USER_BILLING);
        BillingInformationDataBean result = callRestService(webResource);
        return result;
    }

    /**
     * Test given user credential
     * 
     * @param user
     * @param password
     */
    public BillingInformationDataBean testLogin(String user, String password) {
        Request.Builder webResource = RestUtil.getResource(RESOURCE_USER_BILLING, user, password);
        BillingInformationDataBean result = callRestService(webResource);
        // The credentials are cached only when status 1 was not set; for a code outside the
        // switch, the bean's initial status decides.
        if (1 != result.getStatus()) {
            CacheManager.getInstance().put("user", user);
            CacheManager.getInstance().put("password", password);
            // In this branch only a 200 answer has parsed a check result.
            if (result.getCheckResult() != null) {
                CacheManager.getInstance().put("protcolsNotPermitted",
                        result.getCheckResult().getProtocolsNotPermitted());
            }
        }
        return result;
    }


}
