package domain.backend.mbb.v1.binders.exi;

import com.siemens.ct.exi.core.EXIFactory;
import com.siemens.ct.exi.core.exceptions.EXIException;
import com.siemens.ct.exi.core.helpers.DefaultEXIFactory;
import com.siemens.ct.exi.grammars.GrammarFactory;
import com.siemens.ct.exi.main.api.sax.EXISource;

import domain.backend.mbb.v1.binders.BinderException;
import domain.backend.mbb.v1.binders.xml.XmlBindingContext;
import domain.backend.mbb.v1.binders.xml.XmlObjectBinder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;

/**
 * Decodes an EXI stream (exificient) into the XML document of a model and binds it like the XmlObjectBinder.
 */
public class ExiObjectBinder {
    private EXIFactory mExiFactory;

    /**
     * @param schema the schema file (schemas/exi/&lt;schema&gt;.cxs): an XML schema, or empty for schema-less EXI
     * @param schemaName the schema name
     */
    public void setupExiReader(InputStream schema, String schemaName) throws IOException {
        mExiFactory = createExiFactory(schema, schemaName);
    }

    public Object parse(ExiBindingContext ctx) throws BinderException {
        final ByteArrayOutputStream xml = new ByteArrayOutputStream();
        try {
            final EXISource source = new EXISource(mExiFactory);
            source.setInputSource(new InputSource(ctx.getInput()));
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, ctx.getEncoding());
            transformer.transform(source, new StreamResult(xml));
        } catch (final EXIException | TransformerException ex) {
            throw new BinderException("could not decode EXI stream", ex);
        }
        return new XmlObjectBinder().parse(new XmlBindingContext(ctx.getModelClass(),
                new ByteArrayInputStream(xml.toByteArray()), ctx.getEncoding(), ctx.getClassLoader()));
    }

    public static EXIFactory createExiFactory(InputStream schema, String schemaName) throws IOException {
        final EXIFactory factory = DefaultEXIFactory.newInstance();
        try {
            final GrammarFactory grammarFactory = GrammarFactory.newInstance();
            factory.setGrammars(0 < schema.available() ? grammarFactory.createGrammars(schema) : grammarFactory.createSchemaLessGrammars());
        } catch (final EXIException ex) {
            throw new IOException("could not read EXI schema " + schemaName, ex);
        }
        return factory;
    }
}
