/*
 * Reads the resource /ID.txt and turns each byte into one decimal digit, so "12" gives 1 * 10 + 2
 * = 12; without the resource the result is 0.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class IdFile {
    public static int readId() 
    {
        int result = 0;
        // 从资源中读取 ID 文件
        InputStream is = "".getClass().getResourceAsStream( "/ID.txt" );
        if ( is != null ) {
            try {
                int c;
                while ( ( c = is.read() ) != -1 )
                    result = ( result * 10 ) + ( c - '0' );

                is.close();
            } catch ( IOException ioe ) {
                ioe.printStackTrace();
            }
        }

        return result;
    }
}
