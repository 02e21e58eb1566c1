/*
 * Fills a printf-like template piece by piece. start copies the literal text up to the first
 * specifier. Each typed append checks the pending specifier letter, writes its value, then copies
 * text up to the next specifier. A doubled '%' is written once. When no specifier is left the
 * builder is done, later appends are ignored, and finish returns the text.
 */
package userapp;

public class FormatBuilder {
    private StringBuffer buffer;
    private String      format;
    private int         position;
    private boolean     done;
    private char        specifier;

    private static final String OUT_OF_SPECIFIERS = "out of format specifiers";
    
    public FormatBuilder( int size) {
        buffer = new StringBuffer( size );
        // Starting done makes appends no-ops and lets finish return the empty buffer without
        // reading the null format until start is called.
        done = true;
    }
    
    public FormatBuilder( int size, String format) {
        buffer = new StringBuffer( size );
        start( format );
    }
    
    public FormatBuilder start( String format) {
        this.format = format;
        return reset();
    }
    
    private FormatBuilder reset() {
        buffer.delete( 0, buffer.length());
        position = 0;
        // done and position must be reset before advance, which reads both to copy the leading
        // text.
        done = false;
        this.advance();
        return this;
    }
    
    public FormatBuilder appendString( String param) {
        if( done ) {
            return this;
        }
        if( specifier != 's' ) throw new IllegalArgumentException( "not a string" );
        buffer.append( param );
        this.advance();
        return this;
    }
    
    public FormatBuilder appendInt( int param) {
        if( done ) {
            return this;
        }
        if( specifier != 'd' ) throw new IllegalArgumentException( "not an int" );
        buffer.append( param );
        this.advance();
        return this;
    }
    
    public FormatBuilder appendChar( char param) {
        if( done ) {
            return this;
        }
        if( specifier != 'c' ) throw new IllegalArgumentException( "not a char" );
        buffer.append( param );
        this.advance();
        return this;
    }
    
    private void advance() {
        while( !done ) {
            // Trace "a%sb%%c%d": start leaves "a" with 's' pending; appendString("X") writes "X",
            // "b", one '%' and "c", then stops on 'd'.
            int i = format.indexOf( '%', position);
            if( i < 0 || i == format.length() - 1 ) { // a last lone '%' is plain text
                i = format.length();
                done = true;
            }
            buffer.append( format.substring( position, i++ ));
            // Once done, position sits one past the format's end, which is why finish skips its
            // substring then.
            position = i;
            if( done ) {
                continue;
            } 
            specifier = format.charAt( position++ );
            if( specifier == '%' ) {
                buffer.append( '%' );
                continue;
            }
            break;
        }
    }
    
    public String toString() {
        return buffer.toString();
    }
    
    public String finish() {
        if( !done ) {
            // A pending specifier's '%' and letter are dropped and the rest is copied unchanged,
            // so "a%sb" finishes as "ab".
            buffer.append( format.substring( position ));
            done = true;
        }
        return buffer.toString();
    }
    
    public boolean isDone() {
        return done;
    }
    
    public char currentSpecifier() {
        return done? '\0': specifier;
    }    
    
    public FormatBuilder setCharAt( int pos, char ref) {
        buffer.setCharAt( pos, ref );
        return this;
    }
    
}
