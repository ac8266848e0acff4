/*
 * Database connection options parsed by JewelCli; each one is null when not given.
 */
package de.cydaria.bioinf.fingerid.cli;

import com.lexicalscope.jewel.cli.Option;

public interface DatabaseOptions {

    @Option(longName = "jdbc", defaultToNull = true)
    public String getJDBC();

    @Option(defaultToNull = true)
    public String getPassword();

    @Option(defaultToNull = true)
    public String getUser();


}
