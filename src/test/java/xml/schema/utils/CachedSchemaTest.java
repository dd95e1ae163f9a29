/*
 * Tests CachedSchema against the order.xsd test resource. The schema is unmarshalled once before
 * all tests into the static fields, then wrapped. The tests then query the wrapper for top-level
 * elements, for the content reached by slash-separated element paths, and for the compositor kind
 * of each path's complex type.
 */
package xml.schema.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

import xml.schema.ComplexType;
import xml.schema.Schema;

public class CachedSchemaTest {

    static final String NS = "urn:orders";
    static final String XS = "http://www.w3.org/2001/XMLSchema";

    static Schema schema;
    static CachedSchema cached;

    @BeforeClass
    public static void readSchema() throws Exception {
        // CachedSchema's own JAXB context parses the XSD document itself into a Schema object,
        // which every test reads.
        schema = (Schema) CachedSchema.getContext().createUnmarshaller()
                .unmarshal(CachedSchemaTest.class.getResource("/order.xsd"));
        cached = new CachedSchema(schema);
    }

    @Test
    public void readsSchemaFile() {
        assertEquals(NS, schema.getTargetNamespace());
        assertSame(schema, cached.getSchema());
    }

    @Test
    public void findsTopLevelElementsOnly() {
        assertEquals("order", cached.getType(new QName(NS, "order")).getName());
        // getType matches top-level element names only, so a nested name or a path returns null
        // even where getTypeContent resolves it.
        assertNull(cached.getType(new QName(NS, "id")));
        assertNull(cached.getType(new QName(NS, "order/id")));
    }

    @Test
    public void resolvesContentByPath() {
        // Simple-typed elements resolve to the built-in type's QName, while complex ones resolve
        // to ComplexType objects.
        assertEquals(new QName(XS, "long"), cached.getTypeContent(new QName(NS, "order/id")));
        assertEquals(new QName(XS, "int"), cached.getTypeContent("order/item/qty", NS));
        assertSame(cached.getType(new QName(NS, "order")).getComplexType(), cached.getTypeContent("order", NS));
        assertEquals(new QName(XS, "string"), cached.getTypeContent("order/note", NS));
        ComplexType payment = (ComplexType) cached.getTypeContent("order/payment", NS);
        assertEquals("paymentType", payment.getName());
        assertNull(cached.getTypeContent(new QName(NS, "order/gift")));
        // Only the key's presence in elementContents is checked here, not the content it maps to.
        assertTrue(cached.elementContents.containsKey(new QName(NS, "order/ext")));
        // The nested "part" inside "part" resolves to the same content object as its parent.
        assertSame(cached.getTypeContent("order/part", NS), cached.getTypeContent("order/part/part", NS));
    }

    @Test
    public void resolvesCompositorByPath() {
        assertEquals(ContentType.SEQUENCE, cached.getContentType(new QName(NS, "order")));
        assertEquals(ContentType.CHOICE, cached.getContentType("order/payment", NS));
        assertEquals(ContentType.ALL, cached.getContentType("order/item", NS));
        // A simple-typed element has no compositor, so getContentType returns null.
        assertNull(cached.getContentType("order/id", NS));
        assertEquals(ContentType.SEQUENCE, cached.getContentType("order/part/part", NS));
    }
}
