/*
 * Finds certificates in a store that is set up once through a(fcu) and then queried with a
 * selector. Initialization wraps the eim parameters in an fdh store, and every later lookup reads
 * it. As a result, a lookup with an fcq selector made before initialization throws
 * NullPointerException. The lookup chooses which store queries to run from the selector's
 * basic-constraints value and merges their results into one HashSet, so duplicates collapse.
 */
package com.talnolio.jrebel.bundled.org.bouncycastle.jce.provider;

import com.talnolio.javarebel.eim;
import com.talnolio.javarebel.ezw;
import com.talnolio.javarebel.ezz;
import com.talnolio.javarebel.fcp;
import com.talnolio.javarebel.fcq;
import com.talnolio.javarebel.fcr;
import com.talnolio.javarebel.fcu;
import com.talnolio.javarebel.fcv;
import com.talnolio.javarebel.fdh;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class X509StoreLDAPCerts
    extends fcv
{
    private fdh _store;

    public void a(fcu params)
    {
        // Any other parameter type is rejected before the store field is assigned, so a failed
        // call leaves an earlier store in place.
        if (!(params instanceof eim))
        {
            throw new IllegalArgumentException("Initialization parameters must be an instance of " + eim.class.getName() + ".");
        }
        _store = new fdh((eim)params);
    }

    public Collection a(ezw selector)
        throws ezz
    {
        // Selectors of other types match nothing here, and the shared empty set returned is
        // immutable.
        if (!(selector instanceof fcq))
        {
            return Collections.EMPTY_SET;
        }

        fcq certSelector = (fcq)selector;
        Set targets = new HashSet();

        // A value of 0 is neither above 0 nor -2, so it takes the last branch and runs all three
        // queries; a value of 5 runs only the b query and the entry scan.
        if (certSelector.getBasicConstraints() > 0)
        {
            targets.addAll(_store.b(certSelector));
            targets.addAll(getLdapCertificates(certSelector));
        }
        else if (certSelector.getBasicConstraints() == -2)
        {
            targets.addAll(_store.a(certSelector));
        }
        else
        {
            targets.addAll(_store.a(certSelector));
            targets.addAll(_store.b(certSelector));
            targets.addAll(getLdapCertificates(certSelector));
        }
        return targets;
    }

    /**
     * Collects both certificates held by each entry the store finds for
     * the given selector.
     *
     * @param certSelect     The certificate selector for the certificates to find.
     * @return A <code>Collection</code> of certificates. May be empty, never <code>null</code>.
     */
    private Collection getLdapCertificates(fcq certSelect)
        throws ezz
    {
        Set certs = new HashSet();
        // The scheme selector carries the caller's selector plus a newly built fcq, and the
        // store's a query is run with it.
        fcp schemeSelect = new fcp();
        Set schemes = null;

        schemeSelect.a(certSelect);
        schemeSelect.b(new fcq());

        schemes = new HashSet(_store.a(schemeSelect));

        Set names = new HashSet();
        Set userCertPairs;
        Iterator it;
        fcr entry;

        userCertPairs = schemes;
        for (it = userCertPairs.iterator(); it.hasNext();)
        {
            entry = (fcr)it.next();
            // An entry may hold only one of the two values; nulls are skipped so the result never
            // contains null.
            if (entry.a_3() != null)
            {
                names.add(entry.a_3());
            }
            if (entry.b() != null)
            {
                names.add(entry.b());
            }
        }
        certs.addAll(names);
        return certs;
    }
}
