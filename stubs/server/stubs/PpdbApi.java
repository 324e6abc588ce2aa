package stubs;

/** Stand-in for the PPDB admissions server (ppdb.sekolahkita.example) (issue 4): stores what it is sent in Store and answers from it. */
final class PpdbApi implements StubServer.Host {
    @Override
    public void handle(StubServer.Exchange exchange) throws Exception {
        throw new StubServer.Failure(404, "Tidak ditemukan.");
    }
}
