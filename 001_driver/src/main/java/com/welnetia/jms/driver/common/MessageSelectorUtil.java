/*
 * Parses a JMS message selector that tests one property for equality with a quoted string literal,
 * and returns that literal.
 */
package com.welnetia.jms.driver.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.InvalidSelectorException;

public class MessageSelectorUtil
{
    private MessageSelectorUtil()
    {

    }

    /*
     * Assert the message selector is in the form:
     *
     * "propertyName = 'propertyValue'"
     */
    public static String assertAndGetSinglePropertyValue(String messageSelector, String propertyName) throws InvalidSelectorException
    {
        Pattern pattern = Pattern.compile(String.format("%s\\s*=\\s*'([^']*)'", propertyName));
        Matcher matcher = pattern.matcher(messageSelector);
        // matches() needs the whole selector to fit: with propertyName "region", "region = 'EU'"
        // returns "EU", "region=''" returns an empty string, and "region='EU' AND x=1" is
        // rejected, as is a value holding a quote.
        if (!matcher.matches())
        {
            throw new InvalidSelectorException(String.format("Message selector must be in form \"%s='value'\" but was \"%s\"", propertyName, messageSelector));
        }
        return matcher.group(1);
    }

}
