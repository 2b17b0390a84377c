package com.solsadex.basic.html;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.charset.Charset;

/** a class wrapping accumulation of html text through the add methods.<br/>
 * Usage:<br/>
 * <pre>
 * <code>
 *     HTML h = new HTML("Title of the HTML page");
 *
 *     h.add("Hello", true);
 *     ....
 *
 *     System.out.println((h.toString()));	// also writes the closing part </body></html>
 * </code>
 * </pre>
 */
public class HTML
{
    /**
     * Text accumulates here; toString returns it all at once.
     */
    private StringBuilder buf;
    /**
     * Only the constructors that write the head set this, so the closing body and html tags are
     * emitted only when the opening ones were.
     */
    private boolean putFooter = false;

    /** constructor of an html text that does not put an header and does not put closing </html> at the end */
    public HTML()
    {
        buf = new StringBuilder(1024);
        putFooter = false;
    }

    /** constructor of an html text and its header, title and charset can be null.
     */
    public HTML(String title, Charset charset)
    {
        this(title, charset, null);
    }

    /** constructor of an html text ant its header, including a charset for encoding of unicode characters (UTF-8 for example)
     */
    public HTML(String title, Charset charset, String inlineStyle)
    {
        buf = new StringBuilder(4096);

        putFooter = true;

        buf.append("<html>\n<head>");

        if (title != null)
        {
            buf.append("<title>").append(title).append("</title>");
        }

        if (inlineStyle != null)
        {
            buf
                .append("<style type=\"text/css\">")
                .append(inlineStyle)
                .append("</style>");
        }

        // The charset meta tag is written after the title and style but still inside head.
        if (charset != null)
        {
            buf
                .append("<META HTTP-EQUIV= \"Content-Type\" CONTENT=\"text/html;charset=")
                .append(charset.name())
                .append("\">");
        }

        buf.append("</head>\n<body>");
    }

    /** constructor of an html page with the given title in its header, title can be null.
     */
    public HTML(String title)
    {
        this(title, null);
    }

    /** append to the internal buffer a string without carriage return.
     *
     */
    public void add(Object line)
    {
        // A null line throws NullPointerException, since toString() is called on it.
        buf.append(line.toString());
    }

    /** append to the internal buffer a string, followed by a break line (tag {@code <br>}) if requested.
     *
     */
    public void add(Object line, boolean breakLine)
    {
        buf.append(line.toString());

        if (breakLine)
        {
            addLineBreak();
        }
    }

    /** append the lines of a file into this HTML instance, assumes new lines have to be transformed into br tags
     */
    public Object addFile(String fileName)
    {
        // Each file line is followed by a BR tag.
        return addFile(fileName, true);
    }

    /** append the lines of an html file into this HTML instance, does not any break line
     */
    public Object addHtmlFile(String fileName)
    {
        // readLine drops line terminators and no BR is added, so consecutive file lines are joined
        // with nothing between them.
        return addFile(fileName, false);

    }

    /**
     * Add a horizontal line <code><hr></code>.
     */
    public void addLine()
    {
        buf.append("<HR>");
    }

    /**
     * Add a carriage return <code><br></code>.
     */
    public void addLineBreak()
    {
        buf.append("<BR>\n");
    }


    /**
     * Add a number of carriage returns <code><br></code>.
     */
    public void addLineBreak(int nb)
    {
        for (int i = 0; i < nb; i++)
        {
            addLineBreak();
        }
    }

    @Override
    public String toString()
    {
        // The footer is added to the returned text only, so later add calls land before it.
        if (putFooter)
        {
            return buf + "\n</body></html>";
        }

        return buf.toString();
    }

    /**
     * Never throws: returns fileName on success and the caught exception otherwise, so callers
     * tell the outcome by the result type.
     */
    private Object addFile(String fileName, boolean breakLine)
    {
        try
        {
            // FileReader decodes with the platform default charset.
            try (BufferedReader br = new BufferedReader(new FileReader(fileName)))
            {
                while(br.ready())
                {
                    String line = br.readLine();

                    add(line, breakLine);
                }
            }

            return fileName;
        }
        catch(Exception e)
        {
            return e;
        }
    }
}
