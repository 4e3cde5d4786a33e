/*
 * Renders one template element that emits a node as an item while temporarily setting its RSS
 * title and description. The constructor turns each recognised attribute into an expression and
 * rejects any other. execute records the line, enters the context, delegates to renderItems,
 * reports and rethrows failures, and exits the context in every case. renderItems picks the node
 * and derives the title and description, capturing the children's output when no description
 * attribute is given. It then optionally pushes a meta node and renders, after which it restores
 * the node's previous values and pops the meta node.
 */
package BelmeVo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Template element that renders an item node, optionally setting
 * its RSS title and description.
 *
 * Supported attributes: item, title, desc*, meta*, encod*.
 */
public class TemplateItem 
implements ElementNode
{
  /**
   * Shared channel type from which the constructor resolves each element's name.
   */
  static final ChannelType PUSH =
      new ChannelType
      ( "push",
      "rsb:push",
      "api:push",
      "arc:push"
      );

  /**
   * The name of this element
   */
  private String name = null;

  private ExpressionSource encodingExpr;
  private ExpressionSource descriptionExpr; 
  private ExpressionSource itemExpr;
  private ExpressionSource metaExpr; 
  private ExpressionSource titleExpr;

  /** 
   * The node that is rendered as the item
   */
  private TemplateNode currentNode;

  private ElementDef element;

  public TemplateItem ( ElementDef def )
  throws TemplateException
  {
    this.element = def;
    // The name is resolved before attributes are read, so getName already works in the
    // unknown-attribute error.
    name = PUSH.resolveName(def);

    Enumeration atts = element.attributes.elements();
    AttributeEntry attr = null;
    String aname = null;
    String avalue = null;

    // Attribute names match ignoring case: item and title exactly, the others by prefix. An
    // unknown name throws, and a later match replaces an earlier expression.
    while (atts.hasMoreElements())
    {
      attr = (AttributeEntry) atts.nextElement();
      aname = attr.getName();
      avalue = attr.getValue();

      if (aname.equalsIgnoreCase("item"))
      {
        itemExpr = new ExpressionSource(avalue, element);
      }
      else if (aname.equalsIgnoreCase("title"))
      {
        titleExpr = new ExpressionSource(avalue, element);
      }
      else if (aname.toLowerCase().startsWith("desc"))
      {
        descriptionExpr = new ExpressionSource(avalue, element);
      }
      else if (aname.toLowerCase().startsWith("meta"))
      {
        metaExpr = new ExpressionSource(avalue, element);
      }
      else if (aname.toLowerCase().startsWith("encod"))
      {
        encodingExpr = new ExpressionSource(avalue, element);
      }
      else
      {
        throw new TemplateException
            (getName(), "Unknown attribute " + aname + ".", element);
      }
    }
  }


  @Override
  public void execute ( RenderContext ctx )
  throws CommandException
  {
    ctx.setCurrentLine(element.line);
    ctx.enter(this);
    try 
    {
      TemplateItem.renderItems(this, ctx);
    }
    catch (CommandException ex)
    {
      ctx.reportError(this, ex);
      throw ex;
    }
    finally
    {
      ctx.exit(this);
    }
  }

  /**
   * Static, but works on found's fields and stores the chosen node in found.currentNode, which
   * stays set after the call.
   */
  public static void renderItems 
  ( TemplateItem found
  , RenderContext ctx 
  )
  throws CommandException 
  {
    boolean cdata = false;
    String title = null;
    String desc = null;
    Vector oldItemDesc = null;
    Vector oldItemTitle = null;

    // An encoding that evaluates to cdata in any letter case marks the node with
    // _cdata_description=true, and that mark is left on the node after rendering.
    if ( found.encodingExpr != null
         && found.encodingExpr.evaluate(ctx).toLowerCase().equals("cdata") )
    {
      cdata = true;
    }

    if ( found.itemExpr != null )
    {
      // The item expression is evaluated a second time to build the error message when no node has
      // that name.
      found.currentNode = ctx.lookupNode(found.itemExpr.evaluate(ctx));
      if ( found.currentNode == null )
      {
        throw new TemplateException
          ( found.getName()
          , "No such item " + found.itemExpr.evaluate(ctx)
          , found.element
          );
      }
      // When wrapping is on and neither feature flag 40 nor 41 is enabled, the wrapper replaces
      // the found node, and removeAll("*") is called on the original.
      if ( ctx.settings.wrapItems && !FeatureFlags.isEnabled(40) && !FeatureFlags.isEnabled(41))
      {
        TemplateNode wrapper = TemplateNode.wrap(found.currentNode, true);
        found.currentNode.removeAll("*");
        found.currentNode = wrapper;
      }
    }
    else
    {
      found.currentNode = ctx.getCurrentNode();
    }

    // Title and description are computed and set only when context flag 8 is unset; the same check
    // guards their restoration in the finally block.
    if ( !ctx.hasFlag(8) )
    {
      if ( found.titleExpr != null )
      {
        title = found.titleExpr.evaluate(ctx);
      }
      // Without a description attribute, the description is the children's rendered output,
      // captured in a buffer, copied through to the original output, and Base64-encoded. If
      // nothing was output, desc stays null and rss:description is left untouched.
      if ( found.descriptionExpr == null )
      {
        OutputStream output = null;
        ByteArrayOutputStream baos = null;

        try
        {
          baos = new ByteArrayOutputStream();
          byte[] captured = null;

          // Tell the renderer to buffer the text
          output = ctx.getOutput();
          ctx.setOutput(baos);

          // ... and persist the result
          found.applyChildren(ctx);
          captured = baos.toByteArray();
          if ( captured.length > 0 )
          {
            if ( output != null )
            {
              output.write(captured);
            }
            desc = Base64Codec.encode(captured);
          }
        }
        catch(IOException ex)
        {
          // An IOException while copying to the original output becomes a TemplateException naming
          // this element.
          throw new TemplateException
              ( found.getName()
              , "Unable to write to the template stream."
              , found.element
              );
        }
        finally
        {
          // The original output is restored even when a child throws, so later rendering does not
          // write into the discarded buffer. An empty description is treated as none.
          ctx.setOutput(output);
          if ( desc != null && desc.equals("") )
          {
            desc = null;
          }
        }
      }
      else
      {
        desc = found.descriptionExpr.evaluate(ctx);
      }

      if ( desc != null )
      {
        // Previous values are saved before overwriting so the finally block can put them back
        // after rendering.
        oldItemDesc = found.currentNode.getValues("rss:description", false);
        // Store the result
        found.currentNode.setValue("rss:description", desc);
      }
      if ( title != null )
      {
        oldItemTitle = found.currentNode.getValues("rss:title", false);
        found.currentNode.setValue("rss:title", title);
      }
    }
    if ( cdata )
    {
      found.currentNode.setValue
        ( "_cdata_description"
        , "true"
        );
    }

    TemplateNode meta = null;
    if ( found.metaExpr != null )
    {
      meta = ctx.lookupNode(found.metaExpr.evaluate(ctx));
    }
    // The meta node is pushed only when the lookup found one, and it is popped under the same
    // condition so pushes and pops stay balanced.
    if ( meta != null )
    {
      ctx.pushMeta(meta);
    }

    try
    {
      ctx.render(found.currentNode);
    }
    finally
    {
      // Restore the previous title and description
      if ( !ctx.hasFlag(8) )
      {
        // Only values that were actually set are restored, matching the conditions used when
        // setting them.
        if ( desc != null )
        {
          found.currentNode.restoreValues("rss:description", oldItemDesc);
        }
        if ( title != null )
        {
          found.currentNode.restoreValues("rss:title", oldItemTitle);
        }
      }
      if ( meta != null )
      {
        ctx.popMeta(); 
      }
    }
  }


  /**
   * Renders the descendants of this element
   *
   * @param ctx The context for rendering
   */
  protected void applyChildren ( RenderContext ctx )
  throws CommandException
  {
    if ( element == null ) 
    {
      return;
    }

    Vector children = element.getChildren();

    ElementNode child = null;
    // Children run in list order, and a child whose handler is null is skipped.
    for ( int i = 0; i < children.size(); i++ )
    {
      child = ((ElementDef) children.get(i)).handler;
      if ( child != null )
      {
        child.execute(ctx);
      }
    }
  }

  //*******************
  //** Public methods
  //*******************

  /**
   * Returns the name of this element
   *
   * @return A String containing the name of this element
   */
  public String getName()
  {
    return name;
  }

}
