package com.mitetia.application.configuration;

/**
 * Creates the Configurable registered under a configuration id.
 */
public interface IConfigBuilder
{
	Configurable buildConfigObject(String currentParent);
}
