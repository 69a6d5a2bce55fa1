/*
 * Concrete provider manager that adds nothing to the inherited connection and lookup behaviour.
 */
package com.welnetia.jms.performance.driver;

import javax.naming.NamingException;

public class BasicProviderManager extends AbstractProviderManager {

    protected BasicProviderManager(Config config) throws NamingException {
        super(config);
    }

}
