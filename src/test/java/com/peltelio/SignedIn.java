/*
 * Base for tests that begin signed in as alice: a new Handset starts before each test, store
 * points at its server's data, and the handset stops afterwards.
 */
package com.peltelio;

import org.junit.After;
import org.junit.Before;

import standin.Store;

/**
 * Each test starts the MIDlet signed in as the seed's alice, on its main menu, against a fresh
 * server stand-in.
 */
public abstract class SignedIn {
    protected Handset phone;
    protected Store store;

    @Before
    public void signIn() throws Exception {
        phone = Handset.signIn("ALICE001");
        store = phone.server.store;
    }

    @After
    public void tearDown() {
        phone.stop();
    }
}
