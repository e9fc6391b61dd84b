package com.milefen.admin.ldap;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class DigestCommand {
	/** The userPassword form that the server checks on a bind, such as {SHA}base64-of-digest. */
	public String generate(String algorithm, String pwd) {
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(pwd.getBytes(StandardCharsets.UTF_8));
			return "{" + algorithm + "}" + Base64.getEncoder().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
