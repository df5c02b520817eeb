/*
 * Gson fills both fields from the token answer's JSON keys. The only access is through Lombok's
 * generated getters, as there are no setters.
 */
package es.cyrirex.adys.android.fichajes.modelo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lombok.Getter;

/**
 * OAuth token pair as the token server sends it; FichajesApp keeps it as JSON.
 */
@Getter
public class AccessToken implements Serializable {

	@SerializedName("access_token")
	private String accessToken;

	@SerializedName("refresh_token")
	private String refreshToken;

}
