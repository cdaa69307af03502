package domain.backend.mbb.v1.serializers.exi;

import com.siemens.ct.exi.core.EXIFactory;
import com.siemens.ct.exi.core.exceptions.EXIException;
import com.siemens.ct.exi.main.api.sax.EXIResult;

import domain.backend.mbb.v1.binders.exi.ExiObjectBinder;
import domain.backend.mbb.v1.serializers.SerializerException;
import domain.backend.mbb.v1.serializers.xml.XmlObjectSerializer;
import domain.backend.mbb.v1.serializers.xml.XmlSerializationContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Encodes the XML document of a model (see XmlObjectSerializer) as an EXI stream (exificient).
 */
public class ExiObjectSerializer {
    private EXIFactory mExiFactory;

    /**
     * @param schema the schema file (schemas/exi/&lt;schema&gt;.cxs): an XML schema, or empty for schema-less EXI
     * @param schemaName the schema name
     */
    public void setupExiWriter(InputStream schema, String schemaName) throws IOException {
        mExiFactory = ExiObjectBinder.createExiFactory(schema, schemaName);
    }

    public OutputStream serialize(ExiSerializationContext ctx) throws SerializerException {
        final Object model = ctx.getModel();
        final String xml = (String) new XmlObjectSerializer().serialize(new XmlSerializationContext(null, model,
                ctx.getEncoding(), ctx.getElementName(), ctx.getNamespace()));
        final OutputStream output = null != ctx.getOutput() ? ctx.getOutput() : new ByteArrayOutputStream();
        try {
            final EXIResult result = new EXIResult(mExiFactory);
            result.setOutputStream(output);
            final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            final XMLReader reader = parserFactory.newSAXParser().getXMLReader();
            reader.setContentHandler(result.getHandler());
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (final EXIException | IOException | SAXException | ParserConfigurationException ex) {
            throw new SerializerException("could not encode " + model.getClass().getName(), ex);
        }
        return output;
    }
}
