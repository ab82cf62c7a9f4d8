package com.melnodor.sb.streamsql.gen;

/**
 * Token types of the StreamSQL tree walker. The walker reads the trees the parser builds, so its
 * vocabulary is the parser's (see src/main/antlr/StreamSQL.g).
 */
public interface StreamSQLWalkerTokenTypes extends StreamSQLParserTokenTypes {
}
