/*
 * Builds a Java-source-style text form of a generic signature from a sequence of visitor-style
 * calls. The calls cover formal type parameters, a superclass and interfaces, or parameter, return
 * and exception types, and each type ends in a class, base type or type variable. Most text goes
 * into buffer. returnType and exceptionType instead hand back child writers that fill returnBuffer
 * or exceptionBuffer, which are read through getReturnType and getExceptions. Two int fields act
 * as bit stacks: typeArgStack records, per nesting level, whether a '<' has been opened, and
 * arrayStack records which levels are array dimensions still owed a '[]'. Calls must follow the
 * order of the signature grammar.
 */
package com.talnolio.javarebel;

public final class SignatureWriter
{
    private StringBuffer    buffer;

    private StringBuffer    returnBuffer;

    private StringBuffer    exceptionBuffer;

    /**
     * isInterface picks extends over implements for the first interface; formalsOpen means a '<'
     * for formal parameters still awaits its '>'.
     */
    private boolean         isInterface, formalsOpen,
                            inInterfaceBounds, inParameters, hasInterfaces;

    // bit stacks, one bit per nesting level
    private int             typeArgStack, arrayStack;

    /**
     * Holds the keyword or comma to print before the next class name; classType and innerClassType
     * clear it after use.
     */
    private String          separator = "";

    public SignatureWriter( int access )
    {
        isInterface = ( (access & Opcodes.ACC_INTERFACE) != 0 );
        buffer = new StringBuffer();
    }

    /**
     * Child writers write straight into the given buffer and start with every flag false and both
     * stacks empty.
     */
    private SignatureWriter( StringBuffer buffer )
    {
        this.buffer = buffer;
    }

    public final void formalParameter( String name )
    {
        // The first formal opens '<' and later ones are comma-separated, so T then U gives '<T,
        // U'; closeFormals adds the '>'.
        buffer.append( formalsOpen ? ", " : "<" ).append( name );
        formalsOpen = true;
        inInterfaceBounds = false;
    }

    public final SignatureWriter classBound()
    {
        separator = " extends ";
        pushArrayLevel();
        return this;
    }

    public final SignatureWriter interfaceBound()
    {
        // Within one formal, the first interface bound is preceded by ' extends ' and each later
        // one by ', '.
        separator = ( inInterfaceBounds ? ", " : " extends " );
        inInterfaceBounds = true;
        pushArrayLevel();
        return this;
    }

    public final SignatureWriter superclassType()
    {
        closeFormals();
        separator = " extends ";
        pushArrayLevel();
        return this;
    }

    public final SignatureWriter interfaceType()
    {
        // For a class, the first interface is introduced with ' implements ', for an interface
        // with ' extends ', and each later one with ', '.
        separator = ( hasInterfaces ? ", " :
          ( isInterface ? " extends " : " implements " ) );
        hasInterfaces = true;
        pushArrayLevel();
        return this;
    }

    public final SignatureWriter parameterType()
    {
        closeFormals();
        // The first parameter opens '(' and later ones are comma-separated; inParameters stays
        // true until returnType closes the list.
        if ( !inParameters )
        {
            inParameters = true;
            buffer.append( '(' );
        }
        else
        {
            buffer.append( ", " );
        }
        pushArrayLevel();
        return this;
    }

    public final SignatureWriter returnType()
    {
        closeFormals();
        // With no parameters seen, '(' is written here so the output still reads '()'.
        if ( !inParameters )
        {
            buffer.append( '(' );
        }
        else
        {
            inParameters = false;
        }
        buffer.append( ')' );
        // Each call replaces returnBuffer, so only the last return type is kept.
        returnBuffer = new StringBuffer();
        return new SignatureWriter( returnBuffer );
    }

    public final SignatureWriter exceptionType()
    {
        // Every exception type goes into one shared buffer, separated by ', '.
        if ( exceptionBuffer == null )
        {
            exceptionBuffer = new StringBuffer();
        }
        else
        {
            exceptionBuffer.append( ", " );
        }
        return new SignatureWriter( exceptionBuffer );
    }

    public final void baseType( char type )
    {
        switch ( type )
        {
            case 'Z':
                buffer.append( "boolean" );
                break;
            case 'C':
                buffer.append( "char" );
                break;
            case 'B':
                buffer.append( "byte" );
                break;
            case 'S':
                buffer.append( "short" );
                break;
            case 'I':
                buffer.append( "int" );
                break;
            case 'F':
                buffer.append( "float" );
                break;
            case 'J':
                buffer.append( "long" );
                break;
            case 'V':
                buffer.append( "void" );
                break;
            // Any character not listed above, including 'D', is rendered as double.
            default:
                buffer.append( "double" );
                break;
        }
        popArrayLevels();
    }

    public final void typeVariable( String name )
    {
        buffer.append( name );
        popArrayLevels();
    }

    public final SignatureWriter arrayType()
    {
        pushArrayLevel();
        // pushArrayLevel shifts in a zero, and the low bit is then set to mark this level as an
        // array. For int[][], two calls set two low bits, and popArrayLevels appends '[]' once per
        // set bit.
        arrayStack |= 0x1;
        return this;
    }

    public final void classType( String name )
    {
        // java/lang/Object is left out, so an Object bound or superclass disappears; inside type
        // arguments or parameter lists it is still printed.
        if ( !"java/lang/Object".equals( name ) )
        {
            buffer.append( separator ).append( name.replace( '/', '.' ) );
        }
        else
        {
            boolean needObjectClass = ( ( typeArgStack % 2 != 0 ) || inParameters ) ? true : false;
            if ( needObjectClass )
            {
                buffer.append( separator ).append( name.replace( '/', '.' ) );
            }
        }
        separator = "";
        // Pushes a clear bit for this class; typeArgument sets it when it opens '<'.
        typeArgStack <<= 1;
    }

    public final void innerClassType( String name )
    {
        // Before the dot, closes the outer class's type arguments if a '<' was opened, then pops
        // that level and pushes a new one for the inner class.
        if ( typeArgStack % 2 != 0 )
        {
            buffer.append( '>' );
        }
        typeArgStack /= 2;
        buffer.append( '.' );
        buffer.append( separator ).append( name.replace( '/', '.' ) );
        separator = "";
        typeArgStack <<= 1;
    }

    public final void unboundedWildcard()
    {
        // An even stack means no '<' is open at this level yet, so the first argument opens it and
        // sets the bit; later ones are comma-separated.
        if ( typeArgStack % 2 == 0 )
        {
            typeArgStack++;
            buffer.append( '<' );
        }
        else
        {
            buffer.append( ", " );
        }
        buffer.append( '?' );
    }

    public final SignatureWriter typeArgument( char kind )
    {
        if ( typeArgStack % 2 == 0 )
        {
            typeArgStack++;
            buffer.append( '<' );
        }
        else
        {
            buffer.append( ", " );
        }
        // '+' and '-' become upper and lower bounded wildcards; any other kind prints the type
        // alone.
        if ( kind == '+' )
        {
            buffer.append( "? extends " );
        }
        else if ( kind == '-' )
        {
            buffer.append( "? super " );
        }
        pushArrayLevel();
        return this;
    }

    public final void endTypeArguments()
    {
        // Writes '>' only if an argument opened one, then pops the class level and any array
        // levels.
        if ( typeArgStack % 2 != 0 )
        {
            buffer.append( '>' );
        }
        typeArgStack /= 2;
        popArrayLevels();
    }

    public final String getSignature()
    {
        return buffer.toString();
    }
    
    public final String getReturnType()
    {
        if ( returnBuffer == null )
        {
            return null;
        }
        return returnBuffer.toString();
    }
    
    public final String getExceptions()
    {
        if ( exceptionBuffer == null )
        {
            return null;
        }
        return exceptionBuffer.toString();
    }

    private void closeFormals()
    {
        if ( formalsOpen )
        {
            buffer.append( '>' );
            formalsOpen = false;
        }
    }

    private void pushArrayLevel()
    {
        arrayStack <<= 1;
    }

    private void popArrayLevels()
    {
        if ( arrayStack % 2 != 0 )
        {
            do
            {
                arrayStack /= 2;
                buffer.append( "[]" );
            }
            while ( arrayStack % 2 != 0 );
        }
        else
        {
            // A clear low bit is a non-array level pushed for this type, so it is simply dropped.
            arrayStack /= 2;
        }
    }
}
