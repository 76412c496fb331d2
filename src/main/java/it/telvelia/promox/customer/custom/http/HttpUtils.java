/*
 * Wraps Spring's RestTemplate for GET, form POST and JSON POST calls. Each call sends the device's
 * default language as Accept-Language and the given token in a JWT-Auth header. Every call builds
 * a fresh RestTemplate, performs the exchange, logs the request after the exchange returns, and
 * hands the response to parseResponse. No state is shared between calls.
 */
package it.telvelia.promox.customer.custom.http;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class HttpUtils {

	public static final String TAG = HttpUtils.class.getName();
	
	
	public static String doGet(String url, String authToken) throws IOException {
		// Same as the three-argument form, with no query parameters.
		return doGet(url, null, authToken);
	}
	
	
	public static String doGet(String url, HttpParams parameters, String authToken) throws IOException {
	    HttpHeaders headers = new HttpHeaders();
	    headers.setAcceptLanguage(Locale.getDefault().getLanguage());
	    headers.set("JWT-Auth", authToken);
	    
	    HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<MultiValueMap<String, String>>(null, headers);
	    
	    RestTemplate restTemplate = new RestTemplate();
	    restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
	    
	    Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
	    if (parameters != null) {
	    	for(String param : parameters.keySet()) {
	    		// toSingleValueMap keeps only the first value of each key, so a key put twice
	    		// sends just its first value. The map is rebuilt on every pass of the loop.
	    		uriBuilder.appendQueryParameter(param, parameters.toSingleValueMap().get(param));
	    	}
	    }
	    
	    // RestTemplate's default error handler throws on 4xx and 5xx replies, so those never reach
	    // parseResponse.
	    // Passed as a URI, since Uri.Builder has already encoded the query and a String would be
	    // encoded again (a "," would reach the server as "%2C").
	    ResponseEntity<String> response = restTemplate.exchange(URI.create(uriBuilder.build().toString()), HttpMethod.GET, requestEntity, String.class);
	    // Logged only after a reply arrives, so requests that throw are not logged.
	    Log.d(TAG, "[GET] " + uriBuilder.build().toString());
	    return parseResponse(response);
	}
	
	
	public static String doPost(String url, HttpParams parameters, String authToken) throws IOException {
		HttpHeaders headers = new HttpHeaders();
		headers.setAcceptLanguage(Locale.getDefault().getLanguage());
		headers.set("JWT-Auth", authToken);
	    
	    RestTemplate restTemplate = new RestTemplate();
	    restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
		restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
		
		HttpEntity<MultiValueMap<String, String>> requestEntity;
		
		// Parameters go out as a form body through FormHttpMessageConverter; with none, the POST
		// carries no body.
		if (parameters != null) {
			requestEntity = new HttpEntity<MultiValueMap<String,String>>(parameters, headers);
		} else {
			requestEntity = new HttpEntity<MultiValueMap<String,String>>(null, headers);
		}
		
		ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);
		// String.valueOf prints "null" when no parameters were given.
		Log.d(TAG, "[POST] " + url + " PARAMS: " + String.valueOf(parameters));
		return parseResponse(response);
	}
	
	
	public static String doPostJson(String url, JSONObject toSend, String authToken) throws IOException {
		RestTemplate restTemplate = new RestTemplate();
		restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
		restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
		
		HttpHeaders headers = new HttpHeaders();
	    headers.setAcceptLanguage(Locale.getDefault().getLanguage());
	    headers.setContentType(MediaType.APPLICATION_JSON);
	    headers.set("JWT-Auth", authToken);
	    
		// The JSON is serialised here and sent as a plain String with the JSON content type. A
		// null toSend throws before any request is made.
		HttpEntity<String> requestEntity = new HttpEntity<String>(toSend.toString(), headers);
		
		ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);
		Log.d(TAG, "[POST] " + url + " JSON: " + toSend.toString());
		return parseResponse(response);
	}

	
	private static String parseResponse(ResponseEntity<String> response) throws IllegalStateException, IOException {
		String responseBody = null;
		int statusCode = response.getStatusCode().value();
		
		// Only a status of exactly 200 returns a body. Other success codes, such as 201 or 204,
		// give null, which makes the async tasks' new JSONObject(...) throw and cancel.
		if (statusCode == HttpStatus.OK.value()) {
			responseBody = response.getBody();
		} else {
			Log.e(TAG, "Cannot parse HTTP response: STATUS " + statusCode);
		}
		
		return responseBody;
	}
	
	
}
