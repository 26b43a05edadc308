/*
 * Contract for building an LObject tree from a source or a stream.
 */
package com.elrirex.radioinn.parser.core;

import java.io.InputStream;

public interface IParser {

  LObject parse();

  LObject parse(InputStream inputStream);
}
