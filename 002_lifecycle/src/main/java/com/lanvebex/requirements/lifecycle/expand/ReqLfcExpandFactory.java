/*
 * Supplies the requirements lifecycle expand provider and identifies this factory by a fixed UUID.
 */
package com.lanvebex.requirements.lifecycle.expand;

import com.lanvebex.lifecycle.extensibility.IExpandProvider;
import com.lanvebex.lifecycle.extensibility.IExpandProviderFactory;
import com.lanvebex.lifecycle.extensibility.IServiceLocator;

import java.util.UUID;

/**
 * IExpandProviderFactory for the requirements lifecycle expand provider.
 * 
 * @see IExpandProvider
 * @see IExpandProviderFactory
 */
public class ReqLfcExpandFactory implements IExpandProviderFactory {
    
    /**
     * Parsed once when the class loads and returned by getId.
     */
    public final static UUID id = UUID.fromString("bea80b28-a103-48c8-864a-b6ce61b89b6f");
    
    @Override
    public UUID getId() {
        return ReqLfcExpandFactory.id;
    }

    @Override
    public IExpandProvider create(IServiceLocator serviceLocator) {
        return new ReqLfcExpandProvider();
    }
}
