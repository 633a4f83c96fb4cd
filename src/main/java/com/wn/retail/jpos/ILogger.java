package com.wn.retail.jpos;

/**
 * Interface for adapted logging being a part of <code>Retail-Base</code> module. Logging rules in
 * this package implement a mix between the rules of Android logging API and Java SDK logging API.
 * 
 * The usage "patterns" for the several levels of this log level facility: 
 * <ul> 
 *       <li>finest = detailed infos of ``the world'' and its intrinsic state, verbose but mostly machine readable content for delve into details (e.g. bitmask contents)</li>
 *       <li>finer = content of messages/buffers machine readable (template: ``TAG MSG'')</li>
 *       <li>fine  = content of messages/buffers human readable (template: ``TAG MSG'')</li>
 *       <li>notice = user readable overview of state or progress/change of components (template: ``MSG)</li>
 *       <li>warning = unexpected behavior or unrecoverable failure (template: ``TAG MSG'')</li> 
 *       <li>error = crash (template: ``EXCEPTION'')</li>
 * </ul>
 * 
 * <code>Retail-Base</code> currently always maps to Java logging level, skipping "finer". Android implementation could 
 * skip "fine" and "finest" and map "finer" level to Android verbose level V (explicit).
 *
 */
public interface ILogger {

  /**
   * The available log finest channels. This methods are typical called for very detailed
   * informations which are expected to be machine processed.
   * 
   * @param msg the log message as specified. If null is given, then this method does nothing
   */
  public void logFinest(final CharSequence msg);

  /**
   * The available log finest channels. This methods are typical called for detailed informations
   * which are expected to be machine processed. * Especially the contents of the class attributes
   * will me features as block, path, type, ...
   * 
   * @param msg the log message as specified. If null is given, then this method does nothing
   */
  public void logFiner(final CharSequence msg);

  /**
   * The available log finest channels. This methods are typical called for detailed informations
   * which are expected to be readable by human.
   * 
   * @param msg the log message as specified. If null is given, then this method does nothing
   */
  public void logFine(final CharSequence msg);

  /**
   * The available log finest channels. These methods are typical called.
   * 
   * @param msg the log message as specified. If null is given, then this method does nothing
   */
  public void logNotice(final CharSequence msg);

  /**
   * The available log finest channel. This methods are typical called for any catched
   * throwable/exception not immediately breaking the program flow.
   * 
   * @param msg the log message as specified. If msg is null then only exception string is logged.
   *        If thr is null then nothing is added to msg message')
   * @param throwable the log message as specified. If throwable is null, then this method does
   *        nothing more than logNotice(msg)
   */
  public void logNotice(final CharSequence msg, final Throwable throwable);

  /**
   * The available log finest channels. These methods are typical called if an unexpected behavior is
   * detected.
   * 
   * @param msg the log message as specified. If null is given, then this method does nothing
   */
  public void logWarning(final CharSequence msg);

  /**
   * The available log finest channels. These methods are typical called for any catched
   * throwable/exception. These methods are typical called for any catched throwable/exception not
   * immediately breaking the program flow. but which is observed in the program flow e.g. in
   * response to a {@code Throwable} e.g. to recover the program run.
   * 
   * @param msg the log message as specified. If msg is null then only exception string is logged.
   *        If thr is null then nothing is added to msg message'. implementations may use '{@code msg <=
   *        throwable.toString()}'
   * @param throwable the log message as specified. If msg is null then only exception string is
   *        logged. If thr is null then nothing is added to msg message'. implementations may use
   *        '{@code msg <= throwable.toString()}'
   */
  public void logWarning(final CharSequence msg, final Throwable throwable);

  /**
   * The available log finest channels. These methods are typical called for any catched
   * throwable/exception. These methods are typical called if operation fails and e.g. an exception
   * was observed which program flow could not be recovered for.
   * 
   * @param msg the log message as specified. If null is given, then this method does nothing
   */
  public void logError(final CharSequence msg);

  /**
   * The available log finest channels. These methods are typical called for any catched
   * throwable/exception. These methods are typical called if operation fails and e.g. an exception
   * was observed which program flow could not be recovered for.
   * 
   * @param msg the log message as specified. If msg is null then only exception string is logged.
   *        If thr is null then nothing is added to msg message'. implementations may use '{@code msg <=
   *        throwable.toString()}'
   * @param throwable the throwable to log together with the message.
   */
  public void logError(final CharSequence msg, final Throwable throwable);
}
