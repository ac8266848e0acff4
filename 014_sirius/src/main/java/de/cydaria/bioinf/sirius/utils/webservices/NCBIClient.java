/*
 * Queries a remote search service through a SOAP client and keeps the last few search results and
 * structure images in two fixed-size ring buffers, so repeated requests are answered without
 * another remote call. Callers obtain the single shared instance through getInstance, which also
 * sets the database that later search calls use. A search runs one eSearch call and then one
 * eSummary call per returned id. fetchIcon builds an image address from configuration, loads it,
 * and caches only images that loaded completely.
 */
package de.cydaria.bioinf.sirius.utils.webservices;

import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.utils.Utils;

import gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceLocator;
import gov.nih.nlm.ncbi.www.soap.eutils.EUtilsServiceSoap;
import gov.nih.nlm.ncbi.www.soap.eutils.esearch.ESearchRequest;
import gov.nih.nlm.ncbi.www.soap.eutils.esearch.ESearchResult;
import gov.nih.nlm.ncbi.www.soap.eutils.esummary.ESummaryRequest;
import gov.nih.nlm.ncbi.www.soap.eutils.esummary.ESummaryResult;

import java.awt.MediaTracker;
import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.xml.rpc.ServiceException;

import org.apache.commons.logging.Log;

public class NCBIClient
{
    private Log log = ComponentManager.getLogManager().getLog(getClass());

    private String database;
    private EUtilsServiceSoap utils;
    private ESearchResultWrapper[] searchBuffer;
    private ImageWrapper[] imageBuffer;
    private int currentImageBufferIndex;
    private int currentSearchBufferIndex;

    /**
     * One instance shared by all callers; its database field is overwritten by every getInstance
     * call, so a search uses whichever database was set last.
     */
    private static NCBIClient client;

    public static int ID_CID = 0;
    public static int ID_SID = 1;

    public static NCBIClient getInstance(String database) throws ServiceException
    {
        if(client == null)
        {
            // Read only when the instance is first built, so later changes to the setting have no
            // effect; it must be at least one, because both buffer indexes wrap modulo the buffer
            // length.
            int bufferSize = ComponentManager.getConfiguration().getInteger("SearchBufferSize");
            client = new NCBIClient(database, bufferSize);
        }

        client.database = database;

        return client;
    }

    private NCBIClient(String database, int bufferSize) throws ServiceException
    {
        EUtilsServiceLocator service = new EUtilsServiceLocator();
        this.utils = service.geteUtilsServiceSoap();

        this.database = database;
        searchBuffer = new ESearchResultWrapper[bufferSize];
        imageBuffer = new ImageWrapper[bufferSize];
        currentSearchBufferIndex = 0;
    }

    public List<ESummaryResult>search(String term) throws RemoteException
    {
        // A linear scan; a hit needs both the term and the current database to match, so the same
        // term in another database is fetched again.
        for(ESearchResultWrapper resultWrapper : searchBuffer)
            if(resultWrapper != null && resultWrapper.getTerm().equals(term) && resultWrapper.getDatabase().equals(database)) return resultWrapper.getSummaries();

        ESearchRequest request = new ESearchRequest();
        request.setDb(database);
        request.setTerm(term);

        ESearchResult result = utils.run_eSearch(request);
        List<ESummaryResult> summaries = null;

        int count = Integer.parseInt(result.getCount());

        // With a count of zero, summaries stays null, and that null is cached and returned, not an
        // empty list.
        if(count > 0)
        {
            summaries = new ArrayList(count);

            String[] ids = result.getIdList().getId();
            for(String id : ids)
            {
                ESummaryRequest _request = new ESummaryRequest();
                _request.setDb(database);
                _request.setId(id);
                summaries.add(utils.run_eSummary(_request));
            }
        }

        // Overwrites the oldest slot once the buffer is full: with size 3 and index 2, the entry
        // goes into slot 2 and the index wraps to (2+1)%3 = 0.
        searchBuffer[currentSearchBufferIndex] = new ESearchResultWrapper(summaries, term, database);
        currentSearchBufferIndex = (currentSearchBufferIndex + 1) % searchBuffer.length;

        return summaries;
    }

    public ImageIcon fetchIcon(String id, int idType)
    {
        // Cached images are matched on both id and idType, so the same id fetched as SID and as
        // CID is stored twice.
        for(ImageWrapper wrapper : imageBuffer)
            if(wrapper != null && wrapper.getId().equals(id) && wrapper.getIdType() == idType) return wrapper.getImage();

        ImageIcon icon = null;

        try
        {
            // The address is the setting StructureImageUrl, where {type} stands for sid (idType
            // ID_SID) or cid (any other idType) and {id} for the id: a URL, or a file found on the
            // class path or in the working directory.
            String address = ComponentManager.getConfiguration().getString("StructureImageUrl")
                    .replace("{type}", idType == ID_SID ? "sid" : "cid").replace("{id}", id);
            icon = new ImageIcon(address.matches("[a-z]+:.*") ? new URL(address) : Utils.getFileUrl(address));
            // ImageIcon waits for loading to finish, so a status other than COMPLETE means the
            // image errored or was aborted; throwing sends that case to the catch block, so failed
            // images are never cached and are retried on the next call.
            if(icon.getImageLoadStatus() != MediaTracker.COMPLETE)
            {
                icon = null;
                throw new IOException("Image could not be loaded");
            }

            imageBuffer[currentImageBufferIndex] = new ImageWrapper(id, icon, idType);
            currentImageBufferIndex = (currentImageBufferIndex + 1) % imageBuffer.length;
        }
        catch(Exception e)
        {
            // Every failure, including a malformed address, is only logged, and the method returns
            // null.
            log.warn("Couldn't fetch image, skipping.");
        }

        return icon;
    }

    private class ESearchResultWrapper
    {
        private String term;
        private String database;
        private List<ESummaryResult> summaries;

        public ESearchResultWrapper(List<ESummaryResult> summaries, String term, String database)
        {
            this.summaries = summaries;
            this.term = term;
            this.database = database;
        }

        public List<ESummaryResult> getSummaries()
        {
            return summaries;
        }

        public String getTerm()
        {
            return term;
        }

        public String getDatabase()
        {
            return database;
        }
    }

    private class ImageWrapper
    {
        private ImageIcon image;
        private String id;
        private int idType;

        public ImageWrapper(String id, ImageIcon image, int idType)
        {
            this.id = id;
            this.image = image;
            this.idType = idType;
        }

        public ImageIcon getImage()
        {
            return image;
        }

        public String getId()
        {
            return id;
        }

        public int getIdType()
        {
            return idType;
        }
    }
}
