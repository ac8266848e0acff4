/*
 * Downloads source files over a URL connection or FTP, unpacks gzip, tar, tar.gz and zip archives,
 * and offers helpers for directory listings, file names and reading text. All methods are static
 * and share no state. Both download paths first pass their address through sourceUrl, so a
 * property keyed by the host can send them to another server. FTP directory downloads connect
 * through connectAndSetWD and reconnect during long runs. Every archive extractor and the FTP
 * downloader route entry names through resolveInside, so writes stay under the output directory.
 * Methods that return a reader or stream leave the file open until the caller closes the result.
 */
package de.cydaria.bioinf.structureDatabaseUtils.utils;

import de.cydaria.bioinf.ChemistryBase.properties.PropertyManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.regex.MatchResult;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;

public class FileUtils {
    public static void main(String... args) throws IOException {


    }

    /**
     * The address of a source file: the server of the setting
     * de.cydaria.bioinf.structureDatabaseUtils.source.HOST (e.g. ftp://127.0.0.1:2121 for HOST
     * ftp.ncbi.nlm.nih.gov) with the path of the given address; without the setting the address as
     * given. Both downloads go through it.
     */
    private static URL sourceUrl(URL url) throws MalformedURLException {
        final String server = PropertyManager.PROPERTIES.getProperty(PropertyManager.PREFIX + "structureDatabaseUtils.source." + url.getHost());
        return server == null ? url : new URL(server + url.getFile());
    }

    /**
     * Copies the resource at the possibly redirected address to downloadedFile; Files.copy without
     * options throws FileAlreadyExistsException if the target already exists, so callers must
     * delete old copies first.
     */
    public static void download(URL ftpUrl, Path downloadedFile) throws IOException {
        final URLConnection urlConnection = sourceUrl(ftpUrl).openConnection();
        try (final InputStream inputStream = urlConnection.getInputStream()) {
        Files.copy(inputStream, downloadedFile);
        inputStream.close();
        }
    }

    /**
     * Streams the decompressed bytes through a 1024-byte buffer, so memory use does not depend on
     * file size; destFile is created or truncated by Files.newOutputStream.
     */
    public static void decompressGzipFile(Path gzipFile, Path destFile) throws IOException {
        try (final InputStream inputStream = Files.newInputStream(gzipFile);
             GZIPInputStream gis = new GZIPInputStream(inputStream);
             OutputStream os = Files.newOutputStream(destFile)) {

        // copy GZIPInputStream to the output file
        byte[] buffer = new byte[1024];
        int len;
        while ((len = gis.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }

        //close resources
        os.close();
        gis.close();
        }
    }

    /**
     * The gzip trailer is written only when gzipOS closes; try-with-resources closes gzipOS before
     * os, which is the order the trailer needs to reach the file.
     */
    public static void compressGzipFile(Path file, Path gzipFile) throws IOException {
        try (InputStream fis = Files.newInputStream(file);
             OutputStream os = Files.newOutputStream(gzipFile);
             GZIPOutputStream gzipOS = new GZIPOutputStream(os)) {

        byte[] buffer = new byte[1024];
        int len;
        while ((len = fis.read(buffer)) != -1) {
            gzipOS.write(buffer, 0, len);
        }

        //close resources
        gzipOS.close();
        os.close();
        fis.close();
        }
    }

    /**
     * Holds every decompressed line in memory at once; the InputStreamReader gets no charset, so
     * lines are decoded with the platform default.
     */
    public static List<String> readAllLinesGzip(Path gzipFile) throws IOException {
        try (final InputStream inputStream = Files.newInputStream(gzipFile);
             GZIPInputStream gis = new GZIPInputStream(inputStream);
             BufferedReader reader = new BufferedReader(new InputStreamReader(gis))) {
        List<String> lines = new ArrayList<String>();
        String line;
        while ((line = reader.readLine()) != null) {
            lines.add(line);
        }
        reader.close();
        return lines;
        }
    }

    /**
     * Returns a lazy stream whose file stays open until the stream is closed; onClose hooks the
     * reader's close, so a try-with-resources on the stream releases the reader, gzip and file
     * streams, and an IOException during close surfaces as UncheckedIOException.
     */
    public static Stream<String> streamLinesFromGzip(Path gzipFile) throws IOException {
        final InputStream inputStream = Files.newInputStream(gzipFile);
        GZIPInputStream gis = new GZIPInputStream(inputStream);
        BufferedReader reader = new BufferedReader(new InputStreamReader(gis));
        return reader.lines().onClose(FileUtils.asUncheckedRunnable(reader));
    }

    /**
     * The caller owns the returned reader and must close it; closing it also closes the gzip and
     * file streams beneath.
     */
    public static BufferedReader readerFromGzip(Path gzipFile) throws IOException {
        final InputStream inputStream = Files.newInputStream(gzipFile);
        GZIPInputStream gis = new GZIPInputStream(inputStream);
        BufferedReader reader = new BufferedReader(new InputStreamReader(gis));
        return reader;
    }

    /**
     * Adapts Closeable.close to the Runnable that Stream.onClose requires by wrapping the checked
     * IOException in UncheckedIOException.
     */
    private static Runnable asUncheckedRunnable(Closeable c) {
        return () -> {
            try {
                c.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    /**
     * Downloads each remote name in ftpDir that the filter accepts into outputDir. The filter
     * receives ftpDir as a local File plus the bare remote name. With skipExisting, an existing
     * non-empty local file is skipped, but an empty one is fetched again. When user or password is
     * null, no login or logout is sent.
     */
    public static void downloadFilesFromFTPDir(URL ftpHost, String user, String password, Path ftpDir, FilenameFilter filenameFilter, Path outputDir, boolean skipExisting) throws IOException {
        ftpHost = sourceUrl(ftpHost);
        FTPClient ftpClient = new FTPClient();
        try {
            // These timeouts apply to the first connection only; connectAndSetWD raises the
            // connect timeout to 100000 ms, so later reconnects wait longer.
            ftpClient.setDefaultTimeout(6000);
            ftpClient.setConnectTimeout(3000);
            connectAndSetWD(ftpClient, ftpHost, user, password, ftpDir);

            // listNames returns null when the listing fails, and this is turned into an
            // IOException carrying the server's last reply.
            final String[] filenameList = ftpClient.listNames();
            if (filenameList == null) {
                throw new IOException("Could not list " + ftpDir + " on " + ftpHost.getHost() + ": " + ftpClient.getReplyString());
            }

            int fileCounter = 0;

            for (String s : filenameList) {
                if (filenameFilter.accept(ftpDir.toFile(), s)) {
                    if (skipExisting){
                        final Path outFile = outputDir.resolve(s);
                        if (Files.exists(outFile) && Files.size(outFile)>0){
                            System.out.println("skipped "+s);
                            continue;
                        }
                    }

                    // Only files that are actually downloaded are counted, so skipped names never
                    // cause a reconnect; the 20th, 40th and later downloads each start on a fresh
                    // connection.
                    fileCounter++;
                    if (fileCounter % 20 == 0) {
                        //reconnect regularly
                        if (ftpClient.isConnected()) ftpClient.disconnect();
                        connectAndSetWD(ftpClient, ftpHost, user, password, ftpDir);
                    }

                    System.out.println(s);
                    // Covers a connection the server dropped between two files.
                    if (!ftpClient.isConnected()) {
                        System.out.println("reconnect");
                        connectAndSetWD(ftpClient, ftpHost, user, password, ftpDir);
                    }
                    // Retries once: after a closed connection or a socket timeout, the file is
                    // fetched again on a new connection, and a second failure of any kind
                    // propagates; the retry truncates the partly written local file.
                    try {
                        downloadFtpFile(s, outputDir, ftpClient, ftpHost, ftpDir);
                    }catch (FTPConnectionClosedException | SocketTimeoutException e){
                        //try again after a short pause
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        System.out.println("reconnect2");
                        if (ftpClient.isConnected()) ftpClient.disconnect();
                        connectAndSetWD(ftpClient, ftpHost, user, password, ftpDir);
                        downloadFtpFile(s, outputDir, ftpClient, ftpHost, ftpDir);
                    }
                }
            }

            // The logout condition matches the conditional login in connectAndSetWD.
            if (user != null && password != null) ftpClient.logout();
        } finally {
            // Disconnect runs on every exit path, including thrown exceptions.
            if (ftpClient.isConnected()) {
                ftpClient.disconnect();
            }
        }
    }

    /**
     * The stream is closed before success is checked, so a transfer the server reports as failed
     * leaves a partial local file and raises an IOException naming host and directory.
     */
    private static void downloadFtpFile(String fileName, Path outputDir, FTPClient ftpClient, URL ftpHost, Path ftpDir) throws IOException {
        OutputStream os = Files.newOutputStream(resolveInside(outputDir, fileName));
        boolean success;
        try {
            success = ftpClient.retrieveFile(fileName, os);
        } finally {
            os.close();
        }

        if (!success) {
            throw new IOException("Did not successfully complete download of " + fileName + " from " + ftpHost.getHost() + " directory: " + ftpDir);
        }
    }

    /**
     * Rejects names whose normalized absolute form leaves baseDir: for example, '../x' under
     * /data/out normalizes to /data/x and is refused, and an absolute name such as /tmp/x is
     * refused because resolve returns it unchanged. The returned path keeps baseDir's original,
     * possibly relative form.
     */
    private static Path resolveInside(Path baseDir, String name) throws IOException {
        final Path base = baseDir.toAbsolutePath().normalize();
        if (!base.resolve(name).normalize().startsWith(base)) {
            throw new IOException("Entry is outside of the target directory: " + name);
        }
        return baseDir.resolve(name);
    }

    private static void connectAndSetWD(FTPClient ftpClient, URL ftpHost, String user, String password, Path ftpDir) throws IOException {
        // A URL without an explicit port reports -1, so the scheme's default port is used, e.g. 21
        // for ftp.
        ftpClient.connect(ftpHost.getHost(), ftpHost.getPort() < 0 ? ftpHost.getDefaultPort() : ftpHost.getPort());
        if (user != null && password != null && !ftpClient.login(user, password)) {
            throw new IOException("Login failed on " + ftpHost.getHost() + ": " + ftpClient.getReplyString());
        }
        // Binary mode keeps file bytes unchanged; it is set again on every connect because a new
        // FTPClient session starts in ASCII mode.
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
        // These socket and control-connection settings need an open connection, so they are
        // applied after connect and again on every reconnect.
        ftpClient.setKeepAlive(true);
        ftpClient.setControlKeepAliveTimeout(100000);
        ftpClient.setControlKeepAliveReplyTimeout(10000);
        ftpClient.setConnectTimeout(100000);
        ftpClient.setSoTimeout(100000);
        // Failing here throws, so listings and retrievals only ever run relative to ftpDir.
        if (!ftpClient.changeWorkingDirectory(ftpDir.toString())) {
            throw new IOException("Could not change to directory " + ftpDir + " on " + ftpHost.getHost() + ": " + ftpClient.getReplyString());
        }
    }

    /**
     * Overloads without a filter pass null, so every file is written; those without recursive pass
     * false. The stream opened here is closed when extractTar closes its TarArchiveInputStream.
     */
    public static void extractTarGZ(Path file, Path outDir) throws IOException {
        extractTarGZ(Files.newInputStream(file), outDir, null);
    }
    public static void extractTarGZ(Path file, Path outDir, boolean recursive) throws IOException {
        extractTarGZ(Files.newInputStream(file), outDir, null, recursive);
    }

    public static void extractTarGZ(Path file, Path outDir, FileFilter fileFilter) throws IOException {
        extractTarGZ(Files.newInputStream(file), outDir, fileFilter);
    }
    public static void extractTarGZ(Path file, Path outDir, FileFilter fileFilter, boolean recursive) throws IOException {
        extractTarGZ(Files.newInputStream(file), outDir, fileFilter, recursive);
    }

    /**
     * GzipCompressorInputStream removes the gzip layer, so extractTar sees a plain tar stream.
     */
    public static void extractTarGZ(InputStream in, Path outDir, FileFilter fileFilter) throws IOException {
        extractTar(new GzipCompressorInputStream(in), outDir, fileFilter);
    }

    public static void extractTarGZ(InputStream in, Path outDir, FileFilter fileFilter, boolean recursive) throws IOException {
        extractTar(new GzipCompressorInputStream(in), outDir, fileFilter, recursive);
    }

    public static void extractTar(InputStream in, Path outputDir, FileFilter fileFilter) throws IOException {
        extractTar(in, outputDir, fileFilter, false);
    }
    /**
     * Entries are processed in archive order. Both outputDir and directory entries are made with
     * createDirectory, which creates a single level only, so a directory entry whose parent was
     * not created before makes the extraction throw. Directory entries are created whatever the
     * filter says.
     */
    public static void extractTar(InputStream in, Path outputDir, FileFilter fileFilter, boolean recursive) throws IOException {

        if (!Files.exists(outputDir)) Files.createDirectory(outputDir);
        try (TarArchiveInputStream tarIn = new TarArchiveInputStream(in);) {
            TarArchiveEntry entry;
            while ((entry = tarIn.getNextTarEntry()) != null) {
                if (entry.isDirectory()) {
                    final Path dir = resolveInside(outputDir, entry.getName());
                    if (!Files.exists(dir))
                        Files.createDirectory(dir);
                } else {
                    final Path file = resolveInside(outputDir, entry.getName());
                    // The filter sees the resolved target path as a File, not the raw entry name;
                    // getNextTarEntry skips past the data of rejected entries.
                    if (fileFilter != null) {
                        if (!fileFilter.accept(file.toFile()))
                            continue;
                    }

                    int count;
                    byte data[] = new byte[1024];
                    OutputStream fos;
                    try (BufferedOutputStream dest = new BufferedOutputStream(fos = Files.newOutputStream(file), 1024)) {
                        // tarIn.read returns -1 at the end of the current entry, not at the end of
                        // the archive, so only this entry's bytes are copied.
                        while ((count = tarIn.read(data, 0, 1024)) != -1) {
                            dest.write(data, 0, count);
                        }
                    }

                    // nested archives are only unpacked in recursive mode
                    if (recursive && file.getFileName().toString().endsWith(".tar.gz")) {
                        // A nested archive is unpacked into a sibling directory named without the
                        // suffix, e.g. lib/x.tar.gz into lib/x, using the same filter and mode;
                        // the archive file itself is kept. An archive is only written, and so only
                        // unpacked, if the filter accepted it.
                        extractTarGZ(file, file.resolveSibling(file.getFileName().toString().replace(".tar.gz", "")), fileFilter, recursive);
                    } else if (recursive && file.getFileName().toString().endsWith(".tar")) {
                        extractTar(Files.newInputStream(file), file.resolveSibling(file.getFileName().toString().replace(".tar", "")), fileFilter, recursive);
                    }
                }
            }
        }
    }

    /**
     * Moves to the first entry and returns a reader over that entry's content only, decoded with
     * the platform default charset; the caller must close the reader.
     */
    public static BufferedReader readerFromZip(Path zipFile) throws IOException {
        ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFile));
        zis.getNextEntry();
        return new BufferedReader(new InputStreamReader(zis));
    }

    /**
     * Unlike extractTar, this calls createDirectories for each entry's parent, so the order of
     * entries in the archive does not matter.
     */
    public static void extractZip(Path zipFile, Path outputDir) throws IOException {
        if (!Files.exists(outputDir)) Files.createDirectory(outputDir);

        byte[] buffer = new byte[1024];
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFile))) {
        ZipEntry zipEntry = zis.getNextEntry();
        int len;
        while (zipEntry != null) {
            Path newFile = resolveInside(outputDir, zipEntry.getName()).toAbsolutePath();

            if (zipEntry.isDirectory()) {
                Files.createDirectories(newFile);
            } else {
                Files.createDirectories(newFile.getParent());
                try (OutputStream fos = Files.newOutputStream(newFile)) {
                    // read returns -1 at the end of each entry, which ends the copy for that entry
                    // only; one buffer is reused for all entries.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                }
            }

            zipEntry = zis.getNextEntry();
        }

        zis.closeEntry();
        zis.close();
        }
    }

    /**
     * The first entry is written to destFile before the archive is checked for a second one, so
     * the "more than one file" error still leaves destFile holding the first entry; an empty zip
     * throws before destFile is created.
     */
    public static void decompressZipSingleFile(Path zipFile, Path destFile) throws IOException {
        byte[] buffer = new byte[1024];
        try (ZipInputStream zis = new ZipInputStream(Files.newInputStream(zipFile))) {
        ZipEntry zipEntry = zis.getNextEntry();
        if (zipEntry != null) {


            OutputStream fos = Files.newOutputStream(destFile);

            int len;
            while ((len = zis.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }

            fos.close();

            zipEntry = zis.getNextEntry();
            if (zipEntry != null) {
                throw new IOException("More than one file in zip file: " + zipFile.toAbsolutePath());
            }

            zis.closeEntry();
            zis.close();
        } else {
            throw new IOException("Empty zip file: " + zipFile.toAbsolutePath());
        }
        }
    }

    /**
     * Returns true only when this call created the directory; an existing path yields false
     * without a check of its type, even if it is a regular file.
     */
    public static boolean createDirectory(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            Files.createDirectory(dir);
            return true;
        }
        return false;
    }

    /**
     * Any IOException, such as a missing path or a path that is not a directory, yields false, so
     * false means "not known to be empty" rather than "has entries".
     */
    public static boolean isDirectoryEmpty(Path dir) {
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(dir)) {
            return !dirStream.iterator().hasNext();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The returned stream holds the whole listing in memory and needs no closing; entries come in
     * the order the file system returns them, and subdirectories are listed but not entered.
     */
    public static Stream<Path> filesInDirectoryStream(Path dir) throws IOException {
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(dir)) {
            // entries are collected before the directory stream is closed
            return StreamSupport.stream(Spliterators.spliteratorUnknownSize(
                    dirStream.iterator(), Spliterator.ORDERED), false).collect(Collectors.toList()).stream();
        }
    }

    /**
     * Gives the same listing as filesInDirectoryStream, as an iterator over a fully built list.
     */
    public static Iterator<Path> filesInDirectoryIterator(Path dir) throws IOException {
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(dir)) {
            // entries are collected before the directory stream is closed
            List<Path> files = new ArrayList<>();
            dirStream.iterator().forEachRemaining(files::add);
            return files.iterator();
        }
    }

    /**
     * The filter runs inside the directory stream, so rejected entries never reach the list.
     */
    public static Stream<Path> filesInDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter) throws IOException {
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(dir, filter)) {
            // entries are collected before the directory stream is closed
            return StreamSupport.stream(dirStream.spliterator(), false).collect(Collectors.toList()).stream();
        }
    }


    public static String getFilenameWithoutExtention(Path path) {
        return removeExtension(path.getFileName().toString());
    }

    /**
     * Strips only the last extension: 'a.tar.gz' gives 'a.tar', a name without a dot is returned
     * unchanged, and '.hidden' gives the empty string because its dot is at index 0.
     */
    public static String removeExtension(String filename) {
        int pos = filename.lastIndexOf(".");
        if (pos == -1) return filename;
        return filename.substring(0, pos);
    }

    /**
     * Lazily yields each match of pattern in the scanner's remaining input. A horizon of 0 makes
     * the search unbounded. Each advance consumes input from s, so the stream can be traversed
     * only once. 1000 is only a size estimate.
     */
    public static Stream<MatchResult> findAll(Scanner s, Pattern pattern) {
        return StreamSupport.stream(
                new Spliterators.AbstractSpliterator<MatchResult>(
                        1000, Spliterator.ORDERED | Spliterator.NONNULL) {
                    @Override
                    public boolean tryAdvance(Consumer<? super MatchResult> action) {
                        if (s.findWithinHorizon(pattern, 0) != null) {
                            action.accept(s.match());
                            return true;
                        } else {
                            return false;
                        }
                    }
                }, false);
    }

    /**
     * Reads the whole stream as UTF-8 one char at a time, and closing the reader also closes
     * inputStream.
     */
    public static String toString(final InputStream inputStream) throws IOException {
        final StringBuilder textBuilder = new StringBuilder();
        try (Reader reader = new BufferedReader(new InputStreamReader
                (inputStream, Charset.forName(StandardCharsets.UTF_8.name())))) {
            int c = 0;
            while ((c = reader.read()) != -1) {
                textBuilder.append((char) c);
            }
        }
        return textBuilder.toString();
    }

}
