/*
 * Holds a CSIv2 mechanism list and converts it to and from the TAG_CSI_SEC_MECH_LIST tagged
 * component of an IOR. One constructor wraps mechanisms built elsewhere. The other decodes a
 * component's CDR encapsulation, turning each CompoundSecMech into a CompoundSecMechImpl with a
 * TLS or null transport and AS and SAS layers. toTaggedComponent walks the same array back into a
 * big-endian encapsulation, and matchesTemplate and prettyPrint both work from it, so the array's
 * order is the order of preference on the wire.
 */
package com.borland.security.csiv2;

import com.mivotro.vbroker.CORBA.portable.InputStream;
import com.mivotro.vbroker.CORBA.portable.OutputStream;
import com.mivotro.vbroker.IOP.ComponentValue;
import com.mivotro.vbroker.IOP.EntityRegistry;
import com.mivotro.vbroker.IOP.TaggedComponent;
import com.mivotro.vbroker.orb.ORB;

import java.util.ArrayList;
import java.util.Arrays;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CSIIOP.AS_ContextSec;
import org.omg.CSIIOP.CompoundSecMech;
import org.omg.CSIIOP.CompoundSecMechList;
import org.omg.CSIIOP.CompoundSecMechListHelper;
import org.omg.CSIIOP.SAS_ContextSec;
import org.omg.CSIIOP.TAG_TLS_SEC_TRANS;
import org.omg.IOP.TAG_CSI_SEC_MECH_LIST;
import org.omg.IOP.TAG_NULL_TAG;

/**
 * CSIv2 mechanism list component, encoded as the CSIIOP CompoundSecMechList.
 */
public class CSIV2ComponentValue implements CSISecMechListValue {

    /**
     * Used only by toTaggedComponent to create the CDR output stream.
     */
    private ORB _orb;
    private boolean _stateful;
    /**
     * Mechanisms in order of preference. getMechs returns this array itself, so changes made
     * through it show in later encodings.
     */
    private CompoundSecMechValue[] _mechs;

    /** mechs holds CompoundSecMechValues, in the order of preference. */
    public CSIV2ComponentValue(ORB orb, boolean stateful, ArrayList mechs) {
        _orb = orb;
        _stateful = stateful;
        // The list must hold only CompoundSecMechValue objects, or toArray throws
        // ArrayStoreException; an empty list gives an empty mechanism list.
        _mechs = (CompoundSecMechValue[]) mechs.toArray(new CompoundSecMechValue[mechs.size()]);
    }

    /**
     * Decodes a TAG_CSI_SEC_MECH_LIST component. Transports other than TLS and the null tag give
     * BAD_PARAM.
     */
    public CSIV2ComponentValue(ORB orb, EntityRegistry registry, TaggedComponent comp) {
        // Checked before any decoding, so a wrong tag fails without creating a stream.
        if (comp.tag != TAG_CSI_SEC_MECH_LIST.value)
            throw new BAD_PARAM("Component is not a CSI_SEC_MECH_LIST component");
        _orb = orb;
        InputStream in = orb.create_cdr_input_stream(comp.component_data);
        // The first octet of an encapsulation is its byte-order flag; passing it to byteOrder
        // makes the rest decode in the sender's byte order.
        in.byteOrder(in.read_boolean());
        CompoundSecMechList list = CompoundSecMechListHelper.read(in);
        // The stream is released as soon as the list is read; everything after works from the
        // decoded structure.
        in.destroy();
        _stateful = list.stateful;
        _mechs = new CompoundSecMechValue[list.mechanism_list.length];
        for (int i = 0; i < _mechs.length; i++) {
            CompoundSecMech m = list.mechanism_list[i];
            // Rewraps the OMG tagged component in the ORB's own TaggedComponent type, which
            // TLSCompImpl takes. Any other transport tag stops the whole decoding with BAD_PARAM,
            // so one unknown mechanism rejects the list.
            TaggedComponent tc = new TaggedComponent(m.transport_mech.tag, m.transport_mech.component_data);
            ComponentValue transport;
            if (tc.tag == TAG_TLS_SEC_TRANS.value)
                transport = new TLSCompImpl(orb, registry, tc);
            else if (tc.tag == TAG_NULL_TAG.value)
                transport = new NullCompImpl();
            else
                throw new BAD_PARAM("Unsupported transport_mech tag " + tc.tag);
            AS_ContextSec as = m.as_context_mech;
            SAS_ContextSec sas = m.sas_context_mech;
            _mechs[i] = new CompoundSecMechImpl(orb, transport,
                new ASMechImpl(as.target_supports, as.target_requires, as.client_authentication_mech, as.target_name),
                new SASMechImpl(sas.target_supports, sas.target_requires, sas.privilege_authorities,
                                sas.supported_naming_mechanisms, sas.supported_identity_types));
            // CompoundSecMechImpl's constructor sets requires to the OR of its layers. This
            // overwrites it with the value carried in the component, so a decode followed by
            // toTaggedComponent keeps the original compound flag.
            _mechs[i].target_requires(m.target_requires);
        }
    }

    public CompoundSecMechValue[] getMechs() {
        return _mechs;
    }

    public int tag() {
        return TAG_CSI_SEC_MECH_LIST.value;
    }

    public TaggedComponent toTaggedComponent() {
        CompoundSecMech[] list = new CompoundSecMech[_mechs.length];
        for (int i = 0; i < list.length; i++) {
            // Each transport encodes itself; its tag and bytes are copied into the OMG
            // TaggedComponent that CompoundSecMech expects.
            TaggedComponent tc = _mechs[i].transport_mech().toTaggedComponent();
            ASMechValue as = _mechs[i].as_mech();
            SASMechValue sas = _mechs[i].sas_mech();
            list[i] = new CompoundSecMech(_mechs[i].target_requires(),
                new org.omg.IOP.TaggedComponent(tc.tag, tc.component_data),
                new AS_ContextSec(as.target_supports(), as.target_requires(),
                                  as.client_authentication_mech(), as.target_name()),
                new SAS_ContextSec(sas.target_supports(), sas.target_requires(), sas.privilege_authorities(),
                                   sas.supported_naming_mechanisms(), sas.supported_identity_types()));
        }
        OutputStream out = _orb.create_cdr_output_stream();
        // A false byte-order flag marks the encapsulation big-endian; the decoding constructor
        // reads this flag first.
        out.write_boolean(false);
        CompoundSecMechListHelper.write(out, new CompoundSecMechList(_stateful, list));
        TaggedComponent comp = new TaggedComponent(tag(), out.toByteArray());
        out.destroy();
        return comp;
    }

    public ComponentValue copy() {
        return this;
    }

    /** Matches a mechanism list of the same encoding. */
    public boolean matchesTemplate(ComponentValue template) {
        // Both sides are encoded afresh and compared byte for byte, so the stateful flag, every
        // field and the order of mechanisms must all agree. A null template fails the instanceof
        // test.
        return template instanceof CSIV2ComponentValue
            && Arrays.equals(toTaggedComponent().component_data, template.toTaggedComponent().component_data);
    }

    public String prettyPrint() {
        // Prints the stateful flag, then for each mechanism its compound flags, its transport's
        // own printout and the AS and SAS flags, nested in braces.
        StringBuffer buf = new StringBuffer("TAG_CSI_SEC_MECH_LIST { Stateful = " + _stateful + "\n");
        for (int i = 0; i < _mechs.length; i++) {
            buf.append(" Mech " + i + " { Requires = " + _mechs[i].target_requires()
                       + " Supports = " + _mechs[i].target_supports() + "\n  ");
            buf.append(_mechs[i].transport_mech().prettyPrint());
            buf.append("  AS { Supports = " + _mechs[i].as_mech().target_supports()
                       + " Requires = " + _mechs[i].as_mech().target_requires() + " }\n");
            buf.append("  SAS { Supports = " + _mechs[i].sas_mech().target_supports()
                       + " Requires = " + _mechs[i].sas_mech().target_requires() + " }\n }\n");
        }
        buf.append("}\n");
        return buf.toString();
    }

    public String toString() {
        return prettyPrint();
    }
}
