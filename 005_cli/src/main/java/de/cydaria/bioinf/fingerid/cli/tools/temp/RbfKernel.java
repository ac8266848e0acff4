package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.fingerid.Kernel;

public class RbfKernel implements Kernel {
    private final String name;

    /**
     * The name joins the wrapped kernel's name and gamma with a tilde, e.g. name~0.5; gamma has no
     * other use here.
     */
    public RbfKernel(Kernel k, double gamma) {
        this.name = k.getName() + "~" + gamma;
    }

    @Override
    public String getName() {
        return name;
    }

}
