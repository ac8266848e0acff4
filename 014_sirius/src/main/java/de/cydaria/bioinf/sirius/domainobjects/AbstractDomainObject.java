package de.cydaria.bioinf.sirius.domainobjects;

import de.cydaria.bioinf.sirius.utils.CloningUtils;
import de.cydaria.bioinf.sirius.utils.EqualingUtils;
import de.cydaria.bioinf.sirius.utils.UnableToCloneException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.ClassUtils;

/**
 * Base class for domain objects, with reflective equals/hashCode and a reflective field-by-field
 * clone.
 */
public abstract class AbstractDomainObject 
    implements Cloneable
{

    public int hashCode()
    {
        return EqualingUtils.reflectionHashCode(this);
    }

    public boolean equals(Object obj)
    {
        return EqualingUtils.reflectionEquals(this, obj);
    }

    /**
     * Copies every non-static field into a fresh prototype. Immutables are shared, arrays and
     * Cloneables are cloned, and collections are left to cloneCollections. A final field or any
     * other type makes cloning fail with an IllegalStateException.
     */
    public Object clone()
    {
        AbstractDomainObject clonePrototype = (AbstractDomainObject)getClonePrototype();
        List superClasses = ClassUtils.getAllSuperclasses(clonePrototype.getClass());
        // getAllSuperclasses lists the nearest class first. Reversing it visits fields from the
        // top of the hierarchy down to the concrete class.
        Collections.reverse(superClasses);
        superClasses.add(clonePrototype.getClass());
        try {
            Iterator iter = superClasses.iterator();
            while (iter.hasNext()) {
                Class nextClass = (Class)iter.next();
                // Fields come from the prototype's class but are read from this. So this must be
                // an instance of that class, or Field.get throws an uncaught
                // IllegalArgumentException.
                Field[] fields = nextClass.getDeclaredFields();
                for(int i=0;i<fields.length;i++) {
                    Field field = fields[i];
                    int fldModifiers = field.getModifiers();
                    
                    if (Modifier.isFinal(fldModifiers) && !Modifier.isStatic(fldModifiers)) {
                        // we do not allow for final fields, since they may not get modified
                        // in superclasses of this object; thus we would not be able to clone
                        // it in a valid way
                        throw new UnableToCloneException( getClass().getName() + 
                            ": Object contains final field '" + field.getName() + "'.");
                    } else if (Modifier.isStatic(fldModifiers)) {
                        continue;
                    }
                    
                    field.setAccessible(true);
                    Object o = field.get(this);
                    if (CloningUtils.isImmutable(o) ) {
                        field.set(clonePrototype, cloneImmutable(o));
                    } else if (CloningUtils.isCollection(o)) {
                        continue;   // we will clone the overall collection structure in the separate
                                    // clone method below
                    } else if (CloningUtils.isArray(o)) {
                        field.set(clonePrototype, cloneArray(o));
                    } else if (CloningUtils.isCloneable(o)) {
                        field.set(clonePrototype, cloneCloneable(o));
                    } else {
                        throw new UnableToCloneException(getClass().getName() + 
                            ": Object contains property '" + field.getName() + "' of forbidden type.");
                    }
                }
            }
            // Collections are copied only after all plain fields are set on the prototype.
            cloneCollections(clonePrototype);
            return clonePrototype;
            
        } catch (UnableToCloneException utce) {
            throw new IllegalStateException(utce);
        } catch (IllegalAccessException iae) {
            // this exception shall not be thrown
            throw new IllegalStateException(iae);
        }
    }

    protected abstract void cloneCollections(Object clonePrototype)
        throws UnableToCloneException;
        
    /**
     * Return the clonePrototype, where the type of the returned object shall be the type which
     * actually gets cloned Immutable classes must also be cloned, if they are components of other 
     * classes being cloned. 
     *
     * @return Object - the clonePrototype
     */
    protected abstract Object getClonePrototype();


    // TODO: Check, whether it is thread safe at all... 
    private Object cloneImmutable(Object obj)
    {
        return obj;
    }

    private Object cloneCloneable(Object obj)
        throws UnableToCloneException
    {
        return CloningUtils.cloneCloneable(obj);
    }

    private Object cloneArray(Object obj)
        throws UnableToCloneException
    {
        return CloningUtils.cloneArray(obj);
    }

}
