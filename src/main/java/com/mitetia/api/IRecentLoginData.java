package com.mitetia.api;

import java.util.List;

/**
 * Store of the logins recently used on this device.
 */
public interface IRecentLoginData {
	List<UserLogin> getRecentLogins();

	void saveRecentLogins(List<UserLogin> userLogins);
}
