/*
 * Makes the Accept-Language header readable by Jersey 1's HttpHeaderReader before the request
 * reaches the rest of the chain. All header lines are joined with commas and rewritten:
 * underscores become hyphens, and if that is not enough, each comma item is cut to its leading
 * alphabetic subtags. The request passes on unchanged when nothing had to change. Otherwise a
 * wrapper answers both header getters with the rewritten value, or hides the header when no
 * readable form remains.
 */
package cz.talretro.net.server;

import com.sun.jersey.core.header.reader.HttpHeaderReader;

import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Rewrites Accept-Language headers that Jersey 1 cannot parse into a form it can read.
 */
public class AcceptLanguageFilter implements Filter
{
  /**
   * A subtag of one to eight ASCII letters; the first subtag that does not match ends a tag's
   * readable part.
   */
  private static final Pattern LANGUAGE_SUB_TAG = Pattern.compile("[A-Za-z]{1,8}");

  @Override
  public void init(FilterConfig filterConfig)
  {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
  {
    chain.doFilter(withJersey1AcceptLanguage((HttpServletRequest) request), response);
  }

  @Override
  public void destroy()
  {
  }

  private static HttpServletRequest withJersey1AcceptLanguage(HttpServletRequest request)
  {
    Enumeration<String> lines = request.getHeaders("Accept-Language");
    if (!lines.hasMoreElements())
    {
      return request;
    }
    // Several header lines are treated as one comma-separated list, e.g. "en" and "de;q=0.5"
    // become "en,de;q=0.5".
    String acceptLanguage = String.join(",", Collections.list(lines));
    String newAcceptLanguage = toJersey1AcceptLanguage(acceptLanguage);
    if (acceptLanguage.equals(newAcceptLanguage))
    {
      return request;
    }

    // A null rewrite makes getHeader return null and getHeaders return an empty enumeration, so
    // the header appears absent; all other headers pass through.
    return new HttpServletRequestWrapper(request)
    {
      @Override
      public String getHeader(String name)
      {
        if ("Accept-Language".equalsIgnoreCase(name))
        {
          return newAcceptLanguage;
        }
        return super.getHeader(name);
      }

      @Override
      public Enumeration<String> getHeaders(String name)
      {
        if ("Accept-Language".equalsIgnoreCase(name))
        {
          return newAcceptLanguage != null ? Collections.enumeration(Collections.singletonList(newAcceptLanguage)) : Collections.emptyEnumeration();
        }
        return super.getHeaders(name);
      }
    };
  }

  private static String toJersey1AcceptLanguage(String acceptLanguage)
  {
    // For example, "en_US" becomes "en-US", which is returned at once if Jersey can now parse it.
    String header = acceptLanguage.replace('_', '-');
    if (isReadableAcceptLanguage(header))
    {
      return header;
    }

    // Items that keep no readable subtag are dropped; if none remain, or the cut header still
    // fails to parse, null is returned.
    String cutHeader = Arrays.stream(header.split(","))
            .map(AcceptLanguageFilter::cutLanguageTag)
            .filter(Objects::nonNull)
            .collect(Collectors.joining(","));
    return !cutHeader.isEmpty() && isReadableAcceptLanguage(cutHeader) ? cutHeader : null;
  }

  /**
   * Keeps the item's parameters but trims its tag to the subtags before the first non-letter one:
   * "de-CH-1996;q=0.8" gives "de-CH;q=0.8", "*" is returned whole, and "123" yields null.
   * Whitespace around the tag is dropped by trim.
   */
  private static String cutLanguageTag(String item)
  {
    int paramsStart = item.indexOf(';');
    String tag = (paramsStart == -1 ? item : item.substring(0, paramsStart)).trim();
    String params = paramsStart == -1 ? "" : item.substring(paramsStart);

    if ("*".equals(tag))
    {
      return item;
    }

    String readableTag = Arrays.stream(tag.split("-"))
            .takeWhile(LANGUAGE_SUB_TAG.asMatchPredicate())
            .collect(Collectors.joining("-"));
    return !readableTag.isEmpty() ? (readableTag + params) : null;
  }

  /**
   * Readable means Jersey's own parser accepts the string without a ParseException; the parsed
   * result is discarded.
   */
  private static boolean isReadableAcceptLanguage(String acceptLanguage)
  {
    try
    {
      HttpHeaderReader.readAcceptLanguage(acceptLanguage);
      return true;
    } catch (ParseException e)
    {
      return false;
    }
  }
}
