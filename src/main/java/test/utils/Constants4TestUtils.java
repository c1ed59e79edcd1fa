/*
 * Fixed local host name and bind DNs that the test utilities use to open their default
 * connections.
 */
package test.utils;

/**
 * Test configuration settings
 */
public class Constants4TestUtils {

	public static final String HOST = "localhost";
	
	public static final String BIND_USER_PROV = "cn=DomainAdmin,cn=My-Company";
	public static final String BIND_USER_CONN = "cn=DomainAdmin,cn=My-Company,dxmC=Users,dxmC=DirXmetahub";

}
