/*
 * Adapts an RsaCoreEngine to the ClassTransformer interface. configure must run first; after that,
 * transform pushes one block of bytes through the engine by way of BigInteger conversion.
 */
package com.talnolio.javarebel;

import java.math.BigInteger;

public final class RsaCipher implements ClassTransformer {

    private RsaCoreEngine engine;

    public RsaCipher() {
    }

    public final void configure( boolean encrypt, BooleanSupplier region ) {

        // Repeat calls reuse the same engine and only run init again.
        if ( this.engine == null ) {
            this.engine = new RsaCoreEngine();
        }
        this.engine.init( encrypt, region );
    }

    /**
     * Returns the engine's input block size, and getVersion returns its output block size; both
     * need configure to have run first.
     */
    public final int getPriority() {

        return engine.getInputBlockSize();
    }

    public final int getVersion() {

        return engine.getOutputBlockSize();
    }

    public final byte[] transform( final byte[] input, int inOff, int inLen ) {

        if ( engine == null ) {
            throw new IllegalStateException( "RSA engine not initialised" );
        }

        BigInteger data = engine.convertInput( input, inOff, inLen );
        BigInteger output = engine.processBlock( data );
        return engine.convertOutput( output );
    }
}
