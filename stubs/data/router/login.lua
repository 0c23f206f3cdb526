<html><body><form id="loginForm"><select name="username"><option value="admin">admin</option></select><input type="password" name="password"></form></body></html>
