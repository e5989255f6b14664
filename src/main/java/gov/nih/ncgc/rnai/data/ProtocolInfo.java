/*
 * Holds one screening protocol's descriptive fields, follow-up and HCS flags, plate format and
 * plate list, and can build itself from an authenticated HTTPS request whose XML reply is parsed
 * with XOM. fromURI passes the six text fields to the constructor, then sets the two flags from
 * root attributes, builds one PlateId per plate element, and finally stores the plate list and the
 * format taken from the last plate. The library list is never filled here and changes only through
 * its setter. The class is Serializable, so it can be stored or sent whole.
 */
package gov.nih.ncgc.rnai.data;

import gov.nih.ncgc.rnai.RnaiLogger;
import gov.nih.ncgc.util.authentication.SslHttpClient;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Nodes;
import nu.xom.ParsingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class ProtocolInfo implements Serializable {

    String name;
    String project;
    String assay;
    String cellLine = null;
    String atcc = null;
    String notes = null;
    boolean isFollowup = false;
    boolean isHcs = false;
    /**
     * Starts as an empty list, not null, so getLibraries works on a new object; the getter returns
     * this same list, so a caller's changes alter this object.
     */
    List<String> libraries = new ArrayList<String>();
    /**
     * fromURI sets this to the format of the last plate it parsed, or null when the reply has no
     * plate elements.
     */
    PlateFormat format = null;
    /**
     * Starts empty, so getPlateCount returns 0 until setPlates replaces the list.
     */
    List<PlateId> plates = new ArrayList<PlateId>();

    public ProtocolInfo() {
    }

    public ProtocolInfo( String name, String project, String assay, String cellLine, String atcc, String notes ) {
        this.name = name;
        this.project = project;
        this.assay = assay;
        this.cellLine = cellLine;
        this.atcc = atcc;
        this.notes = notes;
    }

    /**
     * Returns null after logging when the server answers with anything but HTTP 200, so callers
     * must check for null; network and XML errors are thrown instead.
     */
    public static ProtocolInfo fromURI( String protocolName ) throws IOException, ParsingException {
        HttpClient client = SslHttpClient.getHttpClient();
        // The protocol name is inserted into the path as is, so it must already be a valid path
        // segment.
        String uri = "https://labserver.example:8443/servlet/htsws/rest/rnai/protocol/" + protocolName + "/info";
        HttpGet get = (HttpGet) SslHttpClient.addAuthenticationHeader( new HttpGet( uri ) );
        HttpResponse response = client.execute( get );
        int statusCode = response.getStatusLine().getStatusCode();
        if ( statusCode != HttpStatus.SC_OK ) {
            RnaiLogger.addMessage( "Couldn't retrieve protocol information [HTTP " + statusCode + "]", RnaiLogger.LogLevel.ERROR );
            return null;
        }
        HttpEntity entity = response.getEntity();
        Builder parser = new Builder();
        // The whole response body is read into one string before parsing.
        Document doc = parser.build( new StringReader( EntityUtils.toString( entity ) ) );
        // Each query takes the first match anywhere in the document, so every one of these six
        // elements must be present or get(0) fails.
        String name = doc.query( "//name" ).get( 0 ).getValue();
        String project = doc.query( "//project" ).get( 0 ).getValue();
        String assay = doc.query( "//assay" ).get( 0 ).getValue();
        String cellline = doc.query( "//cellline" ).get( 0 ).getValue();
        String atcc = doc.query( "//atcc" ).get( 0 ).getValue();
        String notes = doc.query( "//notes" ).get( 0 ).getValue();
        ProtocolInfo protocolInfo = new ProtocolInfo( name, project, assay, cellline, atcc, notes );
        // The flag is true only for the exact value "y"; any other value gives false.
        protocolInfo.setFollowup( doc.getRootElement().getAttribute( "followup" ).getValue().equals( "y" ) );
        protocolInfo.setHcs( doc.getRootElement().getAttribute( "hcs" ).getValue().equals( "y" ) );
        Nodes nodes = doc.query( "//plate" );
        PlateFormat f = null;
        List<PlateId> plates = new ArrayList<PlateId>();
        for ( int i = 0; i < nodes.size(); i++ ) {
            Element e = (Element) nodes.get( i );
            // Only 96, 384 and 1536 are mapped; any other number leaves f as it was, which is the
            // previous plate's format or null for the first plate.
            switch ( Integer.parseInt( e.getAttribute( "format" ).getValue() ) ) {
                case 96:
                    f = PlateFormat.F96;
                    break;
                case 384:
                    f = PlateFormat.F384;
                    break;
                case 1536:
                    f = PlateFormat.F1536;
                    break;
            }
            // Every listed attribute must be present on each plate; load.order must parse as an
            // int, and exclude is true only for "y".
            plates.add( new PlateId( e.getAttribute( "id" ).getValue(),
                                     e.getAttribute( "runset" ).getValue(),
                                     e.getAttribute( "type" ).getValue(),
                                     e.getAttribute( "vendor" ).getValue(),
                                     e.getAttribute( "vplate.id" ).getValue(),
                                     f,
                                     Integer.parseInt( e.getAttribute( "load.order" ).getValue() ),
                                     e.getAttribute( "exclude" ).getValue().equals( "y" ) ) );
        }
        protocolInfo.setPlates( plates );
        protocolInfo.setFormat( f );
        return protocolInfo;
    }

    public int getPlateCount() {
        return plates.size();
    }

    public boolean isFollowup() {
        return isFollowup;
    }

    public void setFollowup( boolean followup ) {
        isFollowup = followup;
    }

    public boolean isHcs() {
        return isHcs;
    }

    public void setHcs( boolean hcs ) {
        isHcs = hcs;
    }

    public PlateFormat getFormat() {
        return format;
    }

    public void setFormat( PlateFormat format ) {
        this.format = format;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public String getProject() {
        return project;
    }

    public void setProject( String project ) {
        this.project = project;
    }

    public String getAssay() {
        return assay;
    }

    public void setAssay( String assay ) {
        this.assay = assay;
    }

    public String getCellLine() {
        return cellLine;
    }

    public void setCellLine( String cellLine ) {
        this.cellLine = cellLine;
    }

    public String getAtcc() {
        return atcc;
    }

    public void setAtcc( String atcc ) {
        this.atcc = atcc;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes( String notes ) {
        this.notes = notes;
    }

    public List<String> getLibraries() {
        return libraries;
    }

    public void setLibraries( List<String> libraries ) {
        this.libraries = libraries;
    }

    public List<PlateId> getPlates() {
        return plates;
    }

    public void setPlates( List<PlateId> plates ) {
        this.plates = plates;
    }
}
