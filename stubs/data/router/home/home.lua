<html><body><p>Internet: connected</p></body></html>
