package de.cydaria.bioinf.sirius;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.collections.MapConverter;
import com.thoughtworks.xstream.io.xml.JDomDriver;

import de.cydaria.bioinf.sirius.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.logging.Log;

/**
 * Provides a wrapper to serialize objects into a file. Creates its own {@link com.thoughtworks.xstream.XStream}
 * for de/serialization. The serializable classes are read from the configuration.
 */
public class SerializingManager {

    /**
     * Log
     */
    private Log log;

    /**
     * File where serializable classes are persisted by default
     */
    private String xstreamFileName = "xstream.xml";

    /**
     * XStream used for de/serialization
     */
    private XStream xstream;

    /**
     * Creates a new Serializing Manager.
     * If the given file name is null, a default name is chosen.
     */
    public SerializingManager(String defaultXstreamFileName) {
        if (defaultXstreamFileName != null)
            this.xstreamFileName = defaultXstreamFileName;
        this.log = AbstractComponentManager.getLogManager().getLog(this.getClass());
    }

    /**
     * Initializes XStream with the serializable classes defined in configuration. The aliases are
     * kept in memory only: XStream itself can't be written to a file and read back (its security
     * framework refuses that), so createNew no longer makes a difference.
     *
     * @throws SerializingManagerException if some error occurred.
     */
    public void initialize(boolean createNew) throws SerializingManagerException {
        try {
            this.xstream = new XStream(new JDomDriver());
            XStream.setupDefaultSecurity(this.xstream);
            this.xstream.allowTypesByWildcard(new String[]{"de.cydaria.bioinf.**"});
            // XStream's own TreeMap converter reads the comparator field of java.util.TreeMap by
            // reflection, which Java 17 refuses; the stored TreeMaps (the decompositions of an
            // endgroup per modification) are in natural order, so a plain map converter serves.
            this.xstream.registerConverter(new MapConverter(this.xstream.getMapper(), TreeMap.class));

            //Get the serializable class list
            List serializableClassNames = AbstractComponentManager.getConfiguration().getStringList("XstreamSerializableClasses");
            if (serializableClassNames != null) {
                //We have to make sure all serializable classes are set up correctly
                Iterator iter = serializableClassNames.iterator();
                while (iter.hasNext()) {
                    String className = (String) iter.next();
                    this.xstream.processAnnotations(Class.forName(className));
                }
                this.log.info("Initialized Serializing Manager with " + serializableClassNames.size() + " serializable classes");
            } else {
                this.log.error("Couldn't find the list of serializable classes from the configuration. SerializingManager is probably not configured correctly and may not function properly!");
            }
        } catch (ClassNotFoundException cnfe) {
            throw new SerializingManagerException("Couldn't initialize  a Serializing Manager", cnfe);
        }
    }

    /**
     * Serializes an object into a file.
     *
     * @param object Object to serialize
     * @param file   The file that the object should be written to.
     * @throws IOException when some io error occurred.
     */
    public void serialize(Object object, File file) throws IOException {
        this.xstream.processAnnotations(object.getClass());
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            this.xstream.toXML(object, out);
            out.flush();
        }
    }

    /**
     * Deserializes an object from a filename.
     *
     * @param file The filename to read the object
     * @return The deserialized object
     * @throws IOException When some error occured due io.
     */
    public Object deserialize(String file) throws IOException {
        return deserialize(file, false);
    }

    /**
     * Deserializes an object from a filename.
     *
     * @param file The filename to read the object
     * @return The deserialized object
     * @throws IOException When some error occurred due io.
     */
    public Object deserialize(String file, boolean notFromWorkspace) throws IOException {
        URL url = getUrl(file, notFromWorkspace);
        if (url == null)
            throw new IOException("Couldn't get url for file " + file);
        try (InputStream in = url.openStream()) {
            return this.xstream.fromXML(in);
        }
    }

    /**
     * Gets the url for a file. A file inside the workspace is preferred unless
     * <code>notFromWorkspace</code> is set; otherwise the file is looked up outside the workspace.
     *
     * @param fileName Name of the file to return the url for
     * @param notFromWorkspace If this is set to true only the url of the file is returned and the file inside the
     * workspace is ignored
     * @return The Url of the file.
     * @throws IOException if no url can be obtained
     */
    private URL getUrl(String fileName, boolean notFromWorkspace) throws IOException {
        if (fileName == null)
            throw new IOException("The file name for loading the data is null!");
        URL url = null;
        //ask regardless of whether startup file exists in workspace
        if (notFromWorkspace) {
            url = Utils.getFileUrl(fileName);
        } else {
            File workspaceDir = AbstractComponentManager.getWorkspaceManager().getWorkspaceDir();
            File file = new File(workspaceDir, fileName);
            if (file.exists()) {
                url = file.toURI().toURL();
            } else {
                //fall back to the file outside the workspace
                url = Utils.getFileUrl(fileName);
            }
        }
        return url;
    }


}
