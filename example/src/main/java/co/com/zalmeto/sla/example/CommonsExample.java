package co.com.zalmeto.sla.example;

import co.com.zalmeto.sla.commons.io.ReplaceFilter;
import co.com.zalmeto.sla.commons.util.Template;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The commons library once each: java CommonsExample TEMPLATE-FILE SOAP-URI [key=value | number]...
 * fills the template file with the pairs (Template), streams it through ReplaceFilter, and adds the
 * numbers with the SOAP service's add operation.
 */
public class CommonsExample
{
    public static void main( String[ ] args ) throws Exception
    {
        Properties values = new Properties( );
        List< String > numbers = new ArrayList<>( );
        for ( int i = 2; i < args.length; i++ )
        {
            int eq = args[ i ].indexOf( '=' );
            if ( eq > 0 )
                values.setProperty( args[ i ].substring( 0, eq ), args[ i ].substring( eq + 1 ) );
            else
                numbers.add( args[ i ] );
        }

        Template template = Template.fromFile( args[ 0 ] );
        for ( String key : values.stringPropertyNames( ) )
            template.set( key, values.getProperty( key ) );
        System.out.println( "Template:\n" + template.text( ) );

        try ( InputStream in = new ReplaceFilter( "${", "}", values ).filter( new FileInputStream( args[ 0 ] ) ) )
        {
            System.out.println( "ReplaceFilter:\n" + new String( Template.bytes( in ) ) );
        }

        System.out.println( "Sum: " + new AddService( args[ 1 ] ).add( numbers.toArray( new String[ 0 ] ) ) );
    }
}
