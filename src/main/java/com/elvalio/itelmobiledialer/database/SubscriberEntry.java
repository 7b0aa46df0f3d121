/*
 * Mutable holder for a subscriber's id, lookup key, name and presence state value.
 */
package com.elvalio.itelmobiledialer.database;

public class SubscriberEntry 
{
    public int id;
    public String lookupKey;
    public String name;
    public int presenceState;
}
