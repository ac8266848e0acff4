/*
 * Trains libsvm models from KernelFeatureList samples. setSamples() hands each sample's trimmed
 * node array and label to an svm_problem, and named setParameter() calls adjust an svm_parameter
 * that starts from the defaults below. train() runs svm_train and wraps the result in a
 * KernelModel. Models are saved and loaded through their absolute file path.
 */
package de.cydaria.bioinf.fingerid.svm.kernel;

import de.cydaria.bioinf.fingerid.svm.FeatureList;
import de.cydaria.bioinf.fingerid.svm.Sample;
import de.cydaria.bioinf.fingerid.svm.SvmInstance;
import de.cydaria.bioinf.fingerid.svm.SvmModel;

import java.io.File;
import java.io.IOException;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_print_interface;
import libsvm.svm_problem;

public class KernelSvmInstance implements SvmInstance {

    private svm_problem svm_instance;
    private svm_parameter svm_params;
    private Sample[] samples;

    /**
     * Sets libsvm's static print function, so it affects every instance, not just this one.
     */
    private static void _enableDebugMode() {
        svm.svm_set_print_string_function(new svm_print_interface() {
            @Override
            public void print(String s) {
                System.err.println(s);
            }
        });
    }

    private static void _disableDebugMode() {
        svm.svm_set_print_string_function(new svm_print_interface() {
            @Override
            public void print(String s) {
                // no debug output
            }
        });

    }

    public KernelSvmInstance() {
        this.svm_instance =  new svm_problem();
        this.svm_params = defaultParameters();
    }

    @Override
    public void enableDebugMode() {
        _enableDebugMode();
    }

    @Override
    public void disableDebugMode() {
        _disableDebugMode();
    }

    /**
     * Every feature list must be a KernelFeatureList, else ClassCastException. getNodes() trims
     * each list, so those lists accept no further adds afterwards.
     */
    @Override
    public void setSamples(Sample[] samples) {
        this.samples = samples;
        svm_instance.l = samples.length;
        svm_instance.x = new svm_node[samples.length][];
        svm_instance.y = new double[samples.length];
        for (int l=0; l < svm_instance.l; ++l) {
            final FeatureList featureList = samples[l].getFeatureList();
            svm_instance.x[l] = ((KernelFeatureList)featureList).getNodes();
            svm_instance.y[l] = samples[l].getLabel();
        }
    }

    @Override
    public void setWeights(int[] labels, double[] weights) {
        // Clones both arrays, so later changes to the caller's arrays don't reach the parameters.
        // Labels and weights pair by position.
        svm_params.weight = weights.clone();
        svm_params.weight_label  = labels.clone();
        svm_params.nr_weight = weights.length;
    }

    @Override
    public void setParameter(String name, double value) {
        // Unknown names are ignored without error. Integer parameters truncate the value, e.g. 2.9
        // for degree gives 2.
        switch(name) {
            case "c" : svm_params.C = value; break;
            case "cache_size" : svm_params.cache_size = value; break;
            case "coef0" : svm_params.coef0 = value; break;
            case "degree" : svm_params.degree = (int)value; break;
            case "epsilon" : svm_params.eps = value; break;
            case "gamma" : svm_params.gamma = value; break;
            case "kernel_type" : svm_params.kernel_type = (int)value; break;
            case "shrinking" : svm_params.shrinking = (int)value; break;
            case "svm_type" : svm_params.svm_type = (int)value; break;
            case "nu" : svm_params.nu = value; break;
            case "p" : svm_params.p = value; break;
        }
    }

    @Override
    public SvmModel train() {
        final svm_model model = svm.svm_train(svm_instance, svm_params);
        return new KernelModel(model);
    }

    @Override
    public FeatureList newFeatureList(int size) {
        return new KernelFeatureList(size);
    }

    /**
     * Shares the node and label arrays, but clones the parameter object, so setParameter on the
     * copy leaves this instance unchanged.
     */
    @Override
    public SvmInstance getCopy() {
        final KernelSvmInstance kv = new KernelSvmInstance();
        kv.svm_instance = new svm_problem();
        kv.svm_instance.x = svm_instance.x;
        kv.svm_instance.y = svm_instance.y;
        kv.svm_instance.l = svm_instance.l;
        kv.svm_params = (svm_parameter)svm_params.clone();
        kv.samples = samples;
        return kv;
    }

    @Override
    public void setParametersFrom(SvmInstance other) {
        // Takes the other instance's parameter object itself, so later setParameter or setWeights
        // calls on either instance change both.
        svm_params = ((KernelSvmInstance)other).svm_params;
    }

    @Override
    public void writeModel(File file, SvmModel model) throws IOException {
        final KernelModel m = (KernelModel)model;
        svm.svm_save_model(file.getAbsolutePath(), m.model);
    }

    @Override
    public SvmModel readModel(File file) throws IOException {
        final svm_model model = svm.svm_load_model(file.getAbsolutePath());
        return new KernelModel(model);
    }

    /**
     * C-SVC with the polynomial kernel (gamma*u'v + coef0)^degree, here (u'v + 1)^2, with weight 1
     * for labels 1 and -1. cache_size is in megabytes in libsvm.
     */
    private static svm_parameter defaultParameters() {
        final svm_parameter param = new svm_parameter();
        param.svm_type = svm_parameter.C_SVC;
        param.kernel_type = svm_parameter.POLY;
        param.degree = 2;
        param.gamma = 1;
        param.coef0 = 1;
        param.nu = 0.5;
        param.cache_size = 5000;
        param.C = 1;
        param.eps = 1e-3;
        param.p = 0.1;
        param.shrinking = 1;
        param.probability = 0;
        param.weight_label = new int[]{1,-1};
        param.weight = new double[]{1,1};
        param.nr_weight = param.weight.length;
        return param;
    }
}
